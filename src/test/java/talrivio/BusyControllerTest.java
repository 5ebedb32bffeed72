package talrivio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BusyControllerTest extends ProgramRun {
    @Test
    void controllerHeldByAnotherProgramIsNotConnected() {
        start("standin.busy", "true");
        assertEquals("Your DDJ-S1 Next is not connected.", closeOptionPane());
    }
}
