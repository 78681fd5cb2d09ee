package example;

import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;

public class NoteModule extends RESTServiceModule {
    @Override
    protected void configureRESTService() {
        moduleId("notes");
        log().toDB().always();
        bindURI("/notes", NotesController.class);
        bindURI("/note/{id}", NoteController.class);
        // the old address: example.sql switches it off in INT_SERVICE_STATUS, so it answers 503
        bindURI("/legacy/note/{id}", NoteController.class);
    }
}
