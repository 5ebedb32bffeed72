package talrivio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnknownControllerTest extends ProgramRun {
    @Test
    void controllerWithAnotherPidIsNotConnected() {
        start("standin.pid", "0x0002");
        assertEquals("Your DDJ-S1 Next is not connected.", closeOptionPane());
    }
}
