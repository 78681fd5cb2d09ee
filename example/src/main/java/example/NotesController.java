/*
 * Stores the note decoded from the request body, then answers with a created result pointing at
 * /note/ plus its id, the address NoteController serves.
 */
package example;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.HTTPBody;
import com.melsatro.bo.webconnect.core.rest.result.Result;

/** POST /notes with a note as text/xml or application/json: stores it, answers 201 */
public class NotesController extends Controller {
    private NoteRepository noteRepository;
    private Note note;

    @Override
    public Result post() throws Exception {
        noteRepository.save(note);
        // The location comes from the posted id, so a note sent without an id gives /note/null.
        return created("/note/" + note.id);
    }

    @Inject
    public void setNote(@HTTPBody Note note) {
        this.note = note;
    }

    @Inject
    public void setNoteRepository(NoteRepository noteRepository) {
        this.noteRepository = noteRepository;
    }
}
