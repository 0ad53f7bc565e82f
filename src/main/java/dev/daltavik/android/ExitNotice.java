/*
 * Reads the run record ExitWatch keeps for the game process: "<pid> <TITLE ID> <start millis>".
 * runningPid gives the pid when the record is that title's, which GameReturn then checks for life.
 */
package dev.daltavik.android;

/** What the game's run record says about a title. */
final class ExitNotice {

    private ExitNotice() {}

    /** The pid of the recorded run of titleId; 0 when the record is missing, bad or another title's. */
    static int runningPid(String record, String titleId) {
        if (record == null || titleId == null) return 0;
        String[] f = record.trim().split(" ");
        if (f.length < 2 || !f[1].equalsIgnoreCase(titleId)) return 0;
        try {
            return Math.max(0, Integer.parseInt(f[0]));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
