/*
 * Accumulates one user's quest scores, keyed by quest id, together with the user's name and portal
 * id. addScore and merge both add to any existing score rather than replace it, so repeated
 * increments and duplicate records sum up.
 */
package portal.quest;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Info {
    /**
     * Gson writes these fields under one-letter names, so any stored copy depends on these names
     * staying the same.
     */
    @SerializedName("i")
    final long userId;
    @SerializedName("n")
    final String username;
    @SerializedName("q")
    private Map<Integer, Integer> quests; // QuestId:score
    @SerializedName("p")
    final long portalId;

    public Info(long userId, String username, long portalId) {
        this.userId = userId;
        this.username = username;
        this.portalId = portalId;
        this.quests = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Returns this so calls can be chained; for example addScore(7, 5) then addScore(7, 3) leaves
     * quest 7 at 8.
     */
    public Info addScore(int id, int addScore) {
        quests.merge(id, addScore, (oldScore, newScore) -> {
            return oldScore + newScore;
        });
        return this;
    }

    /**
     * Adds each of the other record's quest scores into this one; the other record's name and
     * portal id are ignored.
     */
    public void merge(Info from) {
        from.quests.forEach((questId, score) -> {
            quests.merge(questId, score, (oldScore, newScore) -> {
                return oldScore + newScore;
            });
        });
    }

    public int sizeQuest() {
        return quests.size();
    }

    public long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    /**
     * A quest that was never scored reads as 0.
     */
    public int getQuest(int questId) {
        Integer score = quests.get(questId);
        return score == null ? 0 : score;
    }

    public long getPortalId() {
        return portalId;
    }

}
