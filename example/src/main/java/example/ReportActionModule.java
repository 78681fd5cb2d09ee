package example;

import com.melsatro.bo.webconnect.core.action.module.ActionModule;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.io.IOException;

public class ReportActionModule extends ActionModule {
    @Override
    protected void configureAction() {
        bindAction(new ActionId("report"), ReportAction.class);
        description("counts the stored notes");
        // on an IOException the scheduler is asked to run it again, 3 runs at most
        retry().on(IOException.class).maxAttempts(3).retryInterval(TimeLength.seconds(10));
    }
}
