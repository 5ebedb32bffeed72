package talrivio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LostConnectionTest extends ProgramRun {
    @Test
    void controllerThatStopsAnsweringDuringUpdateIsNotConnected() {
        // unplugged 300 ms after the ports open: it has told who it is, the form comes up 500 ms after that
        start("standin.unplugMs", "300");
        TalriVio form = form();
        button(form, "Start").doClick();
        // Checked before the pane: answers stop only after the update has begun, so by then the
        // form shows the updating text.
        assertTrue(labels(form).contains("Updateing your DDJ-S1 Next firmware."), labels(form)::toString);
        assertEquals("Your DDJ-S1 Next is not connected.", closeOptionPane());
    }
}
