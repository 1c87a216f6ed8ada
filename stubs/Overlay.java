/*
 * Stand-in for the online score and invite service (a game server, not rebuilt here). It keeps the
 * scores it is sent in memory and computes each answer from them and the request. Row 0 of
 * each answer is {"true" or "false", message}. Each request it takes is printed to standard output.
 */
import java.util.Vector;

public final class Overlay {
    private MainMidlet midlet;
    private Vector names = new Vector();
    private Vector scores = new Vector();

    public Overlay(MainMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Adds the points under the player's name and answers count + 2 rows: row 1 is {points, name},
     * rows 2 on the top count entries as {name, score}, highest first, padded with {"-", "0"}.
     */
    public String[][] submitScore(int points, int count) {
        System.out.println("Overlay: submitScore points=" + points + " count=" + count);
        if (points <= 0) {
            return new String[][]{{"false", "There are no new points to submit."}};
        }

        String name = this.midlet.playerName;
        if (name == null || name.trim().equals("")) {
            name = "Player";
        }

        int at = 0;
        while (at < this.scores.size() && ((Integer) this.scores.elementAt(at)).intValue() >= points) {
            ++at;
        }
        this.names.insertElementAt(name, at);
        this.scores.insertElementAt(new Integer(points), at);

        String[][] table = new String[count + 2][];
        table[0] = new String[]{"true", "Score submitted."};
        table[1] = new String[]{"" + points, name};
        for (int i = 0; i < count; ++i) {
            if (i < this.names.size()) {
                table[2 + i] = new String[]{(String) this.names.elementAt(i), "" + this.scores.elementAt(i)};
            } else {
                table[2 + i] = new String[]{"-", "0"};
            }
        }
        return table;
    }

    public String[][] sendInvite(String name, String text) {
        System.out.println("Overlay: sendInvite name=" + name + " text=" + text);
        return new String[][]{{"true", "Invite from " + name + " sent."}};
    }
}
