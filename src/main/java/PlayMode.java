import java.io.IOException;
import java.io.InputStream;

/**
 * Game mode whose sequence holds distinct random values that never equal selectedIndex.
 */
public final class PlayMode extends GameScene {
    private static int pendingCount = 0;
    private static int[] hitCounts = null;

    public PlayMode() {
        limit = 61;
        Kart.assistEnabled = false;
    }

    public PlayMode(BowlingCanvas game) {
        super(game);
        Kart.assistEnabled = false;
    }

    /**
     * Fields are read in fixed order from pendingLevel. The third int is read even when it is
     * discarded, so that category and extraCount stay aligned.
     */
    public final void loadLevelData() throws IOException {
        InputStream loadStateStream = ResourceLoader.open(dataPath);
        loadStateStream.skip(pendingLevel);
        mode = StreamUtil.readInt(loadStateStream);
        hardMode = StreamUtil.readInt(loadStateStream) > 0 ? true : false;
        // -10 is the only value that lets the stream overwrite selectedIndex.
        if (selectedIndex == -10) selectedIndex = 
                StreamUtil.readInt(loadStateStream);
        else StreamUtil.readInt(loadStateStream);
        category = StreamUtil.readInt(loadStateStream);
        choices = new int[extraCount
                = StreamUtil.readInt(loadStateStream)];
        boolean isUnique;
        // pick distinct random values that also differ from selectedIndex
        for (int i = 0; i < extraCount; i++) {
            do {
                isUnique = true;
                int typ = category;
                if (typ == 3) typ = 4;
                // rnd falls in typ-1..typ+2 and is then remapped 2→5, 3→2, 4→3, 5→4. With
                // category 1 the candidates are 0, 1, 5, 2. With category 3 (treated as 4) they
                // are 2, 3, 4, 6.
                int rnd = DR.rand.nextInt(4) + typ - 1;
                if (rnd == 3) rnd = 2;
                else if (rnd == 4) rnd = 3;
                else if (rnd == 5) rnd = 4;
                else if (rnd == 2) rnd = 5;
                choices[i] = rnd;

                if (choices[i] == selectedIndex) isUnique = false;
                else {
                    for (int k = 0; k < i; k++) {
                        if (choices[i] == choices[k]) {
                            isUnique = false;
                        }
                    }
                }
            } while (isUnique == false);
        }

        hitCounts = new int[size
                = extraCount];
        for (int i = 0; i < size; i++) hitCounts[i] = 0;
        // This starts one above extraCount and drops by one for each kart placed. The reduced value is
        // what gets scored.
        pendingCount = (extraCount + 1);
        loadStateStream.close();
    }

    public final void update(float delta) {
        super.update(delta);
        for (int i = 0; i < itemCount; i++) {
            // A non-negative status indexes hitCounts, so it must be below extraCount.
            if (stage.getCar(i).getTargetIndex() >= 0) {
                hitCounts[stage.getCar(i)
                        .getTargetIndex()] = hitCounts[stage
                        .getCar(i).getTargetIndex()] + 1;
                // The threshold is extraCount - status. For example, extraCount 4 and status 1 fire on the
                // third hit.
                if (hitCounts[stage.getCar(i).getTargetIndex()]
                        == (extraCount
                        - stage.getCar(i).getTargetIndex())) {
                    for (int k = 0; k < itemCount; k++) {
                        if (stage.getCar(k).getRank()
                                <= stage.getCar(i).getTargetIndex()) {
                            if (k != getBonusBase()) {
                                stage.getCar(getBonusBase()).addScore(itemValues[k]);
                            }
                            stage.getCar(k).markFirstPerson();
                            int pos = extraCount 
                                    - stage.getCar(i).getTargetIndex();

                            int j = 0;
                            // Any slot holding kart k takes the contents of shuffleOrder[pos]. Then k is
                            // written to shuffleOrder[pos], so k moves to position pos.
                            while (j < itemCount) {
                                if (shuffleOrder[j]
                                        == k) {
                                    shuffleOrder[j] = 
                                            shuffleOrder[pos];
                                }
                                ++j;
                            }

                            shuffleOrder[pos] = k;
                            --pendingCount;
                            stage.getCar(getBonusBase()).addScore(pendingCount);
                        }
                    }
                }
            }
        }
    }

    public final boolean isDone() {
        // Done exactly when kart 0 holds the first slot.
        if (shuffleOrder[0] == 0) return true;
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
                    || (getTopValue() > 0 && getTopValue() < limit)) {
                limit = getTopValue();
            }
        }
        return limit;
    }

    /**
     * Same rule as clampToGoal against getMinValue, but applied unconditionally.
     */
    public final int clampToLimit(int pickupCount) {
        int limit = pickupCount;
        if (limit <= 0 
                || (getMinValue() > 0 && getMinValue() < limit)) {
            limit = getMinValue();
        }
        return limit;
    }
}
