import org.junit.Test;
public class ScratchTest {
    static String st() throws Exception {
        return "screen=" + Phone.get("screenId") + " state=" + Phone.get("state") + " menu2=" + Phone.get("menuIndex2")
            + " dialogActive=" + Phone.get("dialogActive") + " cur=" + Phone.get("scale") + "," + Phone.get("curRow")
            + " target=" + Phone.get("targetUnit") + " hud=" + Phone.get("attackTarget") + " cancelArmed=" + Phone.get("cancelArmed")
            + " menuCursor=" + Phone.get("menuCursor") + " hit=" + Phone.get("hitChance") + " fade=" + Phone.get("fadeSize") + " effects=" + Phone.get("effects") + " attackShown=" + Phone.get("attackShown") + " activeUnits=" + (Phone.get("activeUnits") == Phone.get("playerUnits") ? "P" : "E") + " cheats=" + Phone.get("cheatsOn") + " cancelP=" + Phone.get("cancelPending") + " attackShown=" + Phone.get("attackShown") + " optIdx=" + Phone.get("optionIndex") + " turnNo=" + Phone.get("turnNumber") + " confirmYes=" + Phone.get("confirmYes") + " exitReq=" + Phone.get("exitRequested") + " rangeShown=" + Phone.get("rangeShown") + " el=" + Phone.get("elapsedMs") + " scroll=" + Phone.get("scrollX") + "," + Phone.get("scrollY") + " map=" + Phone.get("mapWidth") + "x" + Phone.get("mapHeight") + " anim=" + Phone.get("animating") + " moveShown=" + Phone.get("moveShown") + " mL=" + Phone.get("musicLoaded") + " hitRoll=" + Phone.get("hitRoll");
    }
    static void units() throws Exception {
        for (String l : new String[]{"playerUnits", "enemyUnits"}) {
            java.util.Vector v = (java.util.Vector) Phone.get(l);
            for (Object u : v) {
                Class<?> c = u.getClass();
                StringBuilder b = new StringBuilder(l + ":");
                for (String f : new String[]{"typeId", "rarity", "hpBase", "energy", "defense", "maxHealth", "maxSpeed", "level", "growthLevel", "bonus", "active"})
                    b.append(' ').append(f).append('=').append(c.getField(f).get(u));
                System.out.println(b);
            }
        }
    }
    @Test
    public void run() throws Exception {
        Phone.newGame();
        System.out.println("TURN " + st());
        units();
        String[] keys = System.getProperty("keys", "").split(",");
        for (String k : keys) {
            if (k.isEmpty()) continue;
            if (k.startsWith("h")) { String[] p = k.substring(1).split(":"); Phone.hold(Integer.parseInt(p[0]), Long.parseLong(p[1])); }
            else if (k.startsWith("s")) { String[] p = k.substring(1).split(":"); Phone.set(p[0], Integer.parseInt(p[1])); }
            else if (k.startsWith("m")) Phone.step(Integer.parseInt(k.substring(1)));
            else if (k.startsWith("u")) { String[] p = k.substring(1).split(":"); Phone.call("moveUnit", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])); }
            else if (k.startsWith("p")) { for (int i = 0; i < Integer.parseInt(k.substring(1)); i++) { Thread.sleep(250); System.out.println("  " + st()); } }
            else if (k.startsWith("r")) Phone.call("removeUnit", Integer.parseInt(k.substring(1)));
            else if (k.startsWith("t")) Phone.setStat(Phone.unit(k.substring(1).split(":")[0], Integer.parseInt(k.split(":")[1])), k.split(":")[2], Integer.parseInt(k.split(":")[3]));
            else if (k.startsWith("w")) Thread.sleep(Long.parseLong(k.substring(1)));
            else Phone.press(Integer.parseInt(k));
            System.out.println(k + " -> " + st());
        }
        units();
    }
}
