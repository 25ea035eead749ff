import java.io.IOException;
import java.io.InputStream;

/**
 * Game mode whose sequence holds distinct random values that never equal playerLevel.
 */
public final class PlayMode extends GameMode {
    private static int pendingCount = 0;
    private static int[] hitCounts = null;

    public PlayMode() {
        timeLimit = 61;
        Kart.assistEnabled = false;
    }

    public PlayMode(BowlingCanvas game) {
        super(game);
        Kart.assistEnabled = false;
    }

    /**
     * Fields are read in fixed order from dataOffset. The third int is read even when it is
     * discarded, so that levelType and count stay aligned.
     */
    public final void loadState() throws IOException {
        InputStream loadStateStream = ResourceLoader.openResource(dataPath);
        loadStateStream.skip(dataOffset);
        goal = StreamUtil.readInt(loadStateStream);
        hasBonus = StreamUtil.readInt(loadStateStream) > 0 ? true : false;
        // -10 is the only value that lets the stream overwrite playerLevel.
        if (playerLevel == -10) playerLevel = 
                StreamUtil.readInt(loadStateStream);
        else StreamUtil.readInt(loadStateStream);
        levelType = StreamUtil.readInt(loadStateStream);
        sequence = new int[count
                = StreamUtil.readInt(loadStateStream)];
        boolean isUnique;
        // pick distinct random values that also differ from playerLevel
        for (int i = 0; i < count; i++) {
            do {
                isUnique = true;
                int typ = levelType;
                if (typ == 3) typ = 4;
                // rnd falls in typ-1..typ+2 and is then remapped 2→5, 3→2, 4→3, 5→4. With
                // levelType 1 the candidates are 0, 1, 5, 2. With levelType 3 (treated as 4) they
                // are 2, 3, 4, 6.
                int rnd = DR.rand.nextInt(4) + typ - 1;
                if (rnd == 3) rnd = 2;
                else if (rnd == 4) rnd = 3;
                else if (rnd == 5) rnd = 4;
                else if (rnd == 2) rnd = 5;
                sequence[i] = rnd;

                if (sequence[i] == playerLevel) isUnique = false;
                else {
                    for (int k = 0; k < i; k++) {
                        if (sequence[i] == sequence[k]) {
                            isUnique = false;
                        }
                    }
                }
            } while (isUnique == false);
        }

        hitCounts = new int[size
                = count];
        for (int i = 0; i < size; i++) hitCounts[i] = 0;
        // This starts one above count and drops by one for each kart placed. The reduced value is
        // what gets scored.
        pendingCount = (count + 1);
        loadStateStream.close();
    }

    public final void update(float totalTime) {
        super.update(totalTime);
        for (int i = 0; i < kartCount; i++) {
            // A non-negative status indexes hitCounts, so it must be below count.
            if (karts.get(i).getStatus() >= 0) {
                hitCounts[karts.get(i)
                        .getStatus()] = hitCounts[karts
                        .get(i).getStatus()] + 1;
                // The threshold is count - status. For example, count 4 and status 1 fire on the
                // third hit.
                if (hitCounts[karts.get(i).getStatus()]
                        == (count
                        - karts.get(i).getStatus())) {
                    for (int k = 0; k < kartCount; k++) {
                        if (karts.get(k).getRank()
                                <= karts.get(i).getStatus()) {
                            if (k != getPlayerIndex()) {
                                hud.addScore(bonusPoints[k]);
                            }
                            karts.get(k).forceFirstPerson();
                            int pos = count 
                                    - karts.get(i).getStatus();
                            int num = k;

                            PlayMode mode = this;

                            int jk = 0;
                            // Any slot holding kart k takes the contents of order[pos]. Then k is
                            // written to order[pos], so k moves to position pos.
                            while (jk < mode.kartCount) {
                                if (mode.order[jk]
                                        == num) {
                                    mode.order[jk] = 
                                            mode.order[pos];
                                }
                                ++jk;
                            }

                            mode.order[pos] = num;
                            --pendingCount;
                            hud.addScore(pendingCount);
                        }
                    }
                }
            }
        }
    }

    public final boolean isDone() {
        // Done exactly when kart 0 holds the first slot.
        if (order[0] == 0) return true;
        return false;
    }

    /**
     * Applies only once done. A prize that is non-positive or above a positive goal becomes the
     * goal. With goal 10, prizes of 15 and 0 both give 10.
     */
    public final int clampToGoal(int prize) {
        int limit = prize;
        if (isDone()) {
            if (limit <= 0 
                    || (getGoal() > 0 && getGoal() < limit)) {
                limit = getGoal();
            }
        }
        return limit;
    }

    /**
     * Same rule as clampToGoal against getLimit, but applied unconditionally.
     */
    public final int clampToLimit(int pickupCount) {
        int limit = pickupCount;
        if (limit <= 0 
                || (getLimit() > 0 && getLimit() < limit)) {
            limit = getLimit();
        }
        return limit;
    }
}
