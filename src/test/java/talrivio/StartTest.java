package talrivio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class StartTest extends ProgramRun {
    @Test
    void showsDeviceNameAndUpdateVersionOfUpdaterBinAndCurrentVersionOfController() {
        start();
        List<String> labels = labels(form());
        assertTrue(labels.containsAll(List.of("Updates the version of your DDJ-S1 Next firmware.",
            "Current Version: Ver. 1.01", "Update Version: Ver. 1.02")), labels::toString);
    }
}
