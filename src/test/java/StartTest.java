import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    @BeforeClass
    public static void start () throws Exception
    {
        Phone.start();
    }

    @Test
    public void reachesTheMainMenu () throws Exception
    {
        assertEquals(4, Phone.screen());
    }
}
