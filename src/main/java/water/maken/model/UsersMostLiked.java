/*
 * Gson binding for a ranking response that holds two bonus integers and a list of users, each with
 * likes, bonus, post count and total. @SerializedName links each field to its JSON key, so the
 * Java names may differ from the keys; for example, totalPosts reads TotalPosts. Neither class has
 * setters, so values come only from deserialization.
 */
package water.maken.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UsersMostLiked {

    @SerializedName("post_bonus")
    private int postBonus;
    @SerializedName("each_post_bonus")
    private int eachPostBonus;
    /**
     * _users starts as an empty list, so when the users key is absent the getter returns an empty
     * list, not null.
     */
    @SerializedName("users")
    private List<UserLiked> _users = new ArrayList<>();


    /**
     *
     * @return
     * The postBonus
     */
    public int getPostBonus() {
        return postBonus;
    }



    /**
     *
     * @return
     * The eachPostBonus
     */
    public int getEachPostBonus() {
        return eachPostBonus;
    }


    /**
     *
     * @return
     * The users
     */
    public List<UserLiked> get_users() {
        return _users;
    }



    /**
     * This is a non-static inner class, so creating one outside deserialization needs an enclosing
     * UsersMostLiked instance.
     */
    public class UserLiked {

        /**
         * The nested keys are capitalized (Id, Username, Likes and so on), unlike the snake_case
         * keys of the outer object, and the annotation strings must match them exactly.
         */
        @SerializedName("Id")
        private int id;
        @SerializedName("Username")
        private String username;
        @SerializedName("IconUrl")
        private String iconImage;
        /**
         * ImageUrl fills bigImage and IconUrl fills iconImage; the getters are named after the
         * Java fields, not the keys.
         */
        @SerializedName("ImageUrl")
        private String bigImage;
        @SerializedName("Likes")
        private int likes;
        @SerializedName("Bonus")
        private int bonus;
        @SerializedName("TotalPosts")
        private int totalPosts;
        @SerializedName("Total")
        private int total;

        /**
         *
         * @return
         * The id
         */
        public int getId() {
            return id;
        }



        /**
         *
         * @return
         * The username
         */
        public String getUsername() {
            return username;
        }


        /**
         *
         * @return
         * The iconImage
         */
        public String getIconImage() {
            return iconImage;
        }



        /**
         *
         * @return
         * The bigImage
         */
        public String getBigImage() {
            return bigImage;
        }



        /**
         *
         * @return
         * The Likes
         */
        public int getLikes() {
            return likes;
        }


        /**
         *
         * @return
         * The Bonus
         */
        public int getBonus() {
            return bonus;
        }


        /**
         *
         * @return
         * The TotalPosts
         */
        public int getTotalPosts() {
            return totalPosts;
        }


        /**
         *
         * @return
         * The Total
         */
        public int getTotal() {
            return total;
        }

    }


}
