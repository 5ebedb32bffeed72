package talrivio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;
import standin.ControllerStandIn;

class UpdateTest extends ProgramRun {
    @Test
    void startWritesUpdaterBinToTheControllerAndOkExits() throws Exception {
        start();
        TalriVio form = form();
        button(form, "Start").doClick();
        // Ok appears only after the update, so await polls for it; pressing it exits, which the
        // security manager turns into the exception.
        assertThrows(SecurityException.class, await(() -> button(form, "Ok"))::doClick);
        assertEquals(0, exitStatus);
        assertTrue(labels(form).contains("The update of your version of the DDJ-S1 Next firmware is now complete."));
        byte[] image = TalriVio.class.getResourceAsStream("/updater.bin").readAllBytes();
        // updater.bin's data: from its start address 0x30, past the header, to its end
        assertArrayEquals(Arrays.copyOfRange(image, 0x30, image.length), ControllerStandIn.flash.toByteArray());
    }
}
