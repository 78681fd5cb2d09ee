/*
 * Reads and writes the example_note table through the injected JDBCAccess: save inserts one row,
 * find maps a matching row to a Note, and count returns the number of rows.
 */
package example;

import com.melsatro.bo.webconnect.core.db.JDBCAccess;
import com.melsatro.bo.webconnect.core.db.Transactional;
import com.melsatro.bo.webconnect.core.inject.Inject;

public class NoteRepository {
    private JDBCAccess jdbcAccess;

    @Transactional
    public void save(Note note) {
        jdbcAccess.executeSQL("insert into example_note (note_id, note_text) values (?, ?)", note.id, note.text);
    }

    /** null when there is no such note */
    public Note find(String id) {
        return jdbcAccess.findUniqueResultBySQL("select note_id, note_text from example_note where note_id = ?",
                (rs, rowNum) -> {
                    Note note = new Note();
                    note.id = rs.getString("note_id");
                    note.text = rs.getString("note_text");
                    return note;
                }, id);
    }

    public int count() {
        // count backs the report action's "notes=" result.
        return jdbcAccess.findIntegerBySQL("select count(*) from example_note");
    }

    @Inject
    public void setJdbcAccess(JDBCAccess jdbcAccess) {
        this.jdbcAccess = jdbcAccess;
    }
}
