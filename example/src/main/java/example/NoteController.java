/*
 * Serves one note looked up by the id path parameter. The injector sets the id and the repository
 * before get runs. get asks NoteRepository for the row, throws ResourceNotFoundException when
 * there is none, and otherwise returns the note as a bean result.
 */
package example;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.exception.ResourceNotFoundException;
import com.melsatro.bo.webconnect.core.rest.result.Result;

/** GET /note/{id}: XML, or JSON with Accept: application/json */
public class NoteController extends Controller {
    private NoteRepository noteRepository;
    private String id;

    @Override
    public Result get() throws Exception {
        Note note = noteRepository.find(id);
        // A null from find is the only way a missing row shows up.
        if (note == null) {
            throw new ResourceNotFoundException("note not found, id=" + id);
        }
        return bean(note);
    }

    @Inject
    public void setId(@PathParam(name = "id") String id) {
        this.id = id;
    }

    @Inject
    public void setNoteRepository(NoteRepository noteRepository) {
        this.noteRepository = noteRepository;
    }
}
