package talrivio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DeviceErrorTest extends ProgramRun {
    @Test
    void shortBlockPastTheImageEndsInError() {
        start("standin.end", "0x4AF"); // one block past updater.bin's end
        button(form(), "Start").doClick();
        assertEquals("An error has occurred.\nIt was not possible to update the program.", closeOptionPane());
    }
}
