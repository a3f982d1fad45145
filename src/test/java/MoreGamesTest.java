/*
 * With a catalogue URL in the JAD the main menu is state 27 with a More games entry. The emulator
 * is swapped for a proxy that records platformRequest calls instead of making them and passes
 * every other call on, so the test sees the URL requested and then the MIDlet quitting.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MoreGamesTest {

    @Test
    public void moreGamesRequestsTheCatalogueUrlThenQuits() throws Exception {
        // The value's trailing space must not reach the request compared below.
        Phone.startToMainMenu("UNITYGAMECATALOGURL: http://localhost/catalogue ");
        assertEquals("the catalogue menu", 27, MenuScreen.state);
        List<String> requests = new ArrayList<String>();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String)args[0]);
                        // Answers false without calling the real emulator.
                        return false;
                    }
                    return method.invoke(emulator, args);
                }));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the request", () -> !requests.isEmpty());
        assertEquals("http://localhost/catalogue", requests.get(0));
        Phone.waitFor("the MIDlet to quit", () -> MIDletBridge.getMIDletContext().isLauncher());
    }
}
