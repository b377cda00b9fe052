import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void opensOnTheLoadingScreenThenTheSoundPrompt() throws Exception {
        Phone.start();
        Phone.waitFor("sound prompt", 30000, () -> (Integer) Phone.get("screenId") == 1);
        assertEquals(1, Phone.get("screenId"));
    }
}
