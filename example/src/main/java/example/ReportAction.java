/*
 * Runs as the report action. Unless the parameter fail is "true", it counts the stored notes and
 * writes "notes=" plus the count as the custom result of the action log entry. The IOException it
 * throws on request is the type that ReportActionModule retries on.
 */
package example;

import com.melsatro.bo.webconnect.core.action.Action;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContext;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.property.PropertyKey;

import java.io.IOException;

/** Counts the stored notes into the action log; the parameter fail=true makes it fail, to show the retry. */
public class ReportAction implements Action {
    private NoteRepository noteRepository;
    private ActionLogContext actionLogContext;

    @Override
    public void execute(PropertyContext context) throws Exception {
        // The literal is the receiver of equals, so a null value counts as false rather than
        // throwing.
        if ("true".equals(context.get(PropertyKey.stringKey("fail")))) {
            throw new IOException("failed on request (fail=true)");
        }
        // The count is read at run time, so each retry or later run reports the current number of
        // rows.
        actionLogContext.setCustomResult("notes=" + noteRepository.count());
    }

    @Inject
    public void setNoteRepository(NoteRepository noteRepository) {
        this.noteRepository = noteRepository;
    }

    @Inject
    public void setActionLogContext(ActionLogContext actionLogContext) {
        this.actionLogContext = actionLogContext;
    }
}
