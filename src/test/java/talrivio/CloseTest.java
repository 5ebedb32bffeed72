/*
 * Checks that the form's Close button makes the program exit with status 0.
 */
package talrivio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CloseTest extends ProgramRun {
    @Test
    void closeExits() {
        start();
        // doClick throws because ProgramRun's security manager turns the program's exit into an
        // exception.
        assertThrows(SecurityException.class, button(form(), "Close")::doClick);
        assertEquals(0, exitStatus);
    }
}
