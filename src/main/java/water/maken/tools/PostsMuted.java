/*
 * Keeps a capped list of muted post ids in a lazily loaded singleton. The list is serialized with
 * Gson into one preference string and rewritten after each change.
 */
package water.maken.tools;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PostsMuted
{
    private final static String KEY_STORE="POSTS_MUTED";
    private final static int CACHE_SIZE = 50;
    private static PostsMuted instance;
    private List<Integer> postsIds;

    public static PostsMuted getInstance() {
        if (instance != null)
            return instance;

        instance = PostsMuted.load();
        return instance;
    }

    private PostsMuted() {
        this.postsIds = new ArrayList<>();
    }

    private static PostsMuted load()
    {
        String string_json_data = Settings.getIstance().getString(KEY_STORE,null);
        if (string_json_data == null)
            return new PostsMuted();

        Gson gson = new Gson();
        return gson.fromJson(string_json_data, PostsMuted.class);
    }

    private void save()
    {
        Gson gson = new Gson();
        String json = gson.toJson(instance);
        Settings.getIstance().setString(KEY_STORE,json);
    }

    public void mutePost(int postId)
    {
        if (postsIds.contains(postId))
            return;

        // Ids are kept in insertion order, so index 0 is the oldest mute; with 50 ids stored,
        // muting a 51st evicts the first.
        if (postsIds.size() == CACHE_SIZE)
            postsIds.remove(0);

        postsIds.add(postId);
        save();
    }

    public void unmutePost(int postId)
    {
        if(!postsIds.contains(Integer.valueOf(postId)))
           return;
        // Boxing to Integer makes remove match by value; remove(int) would treat postId as an
        // index.
        postsIds.remove(new Integer(postId));
        save();
    }

    public boolean isPostMuted(int postId)
    {
        return this.postsIds.contains(postId);
    }
}
