package water.maken.intefaces;

import java.util.ArrayList;

import water.maken.enums.ELoadPostsResult;
import water.maken.model.Post;

/**
 * interfaccia per la get e set dei post
 */
public interface ISectionType {
    /**
     * Supplies the post list and search text, and receives page loading results.
     */
    ArrayList<Post> getPostArrayList();
    String getSearch();
    void loadingComplete(boolean first_page, String json, ELoadPostsResult loadPostResult);
}
