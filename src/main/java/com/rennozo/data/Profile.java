/*
 * A user's profile read from JSON: unknown keys are ignored and null fields are left out when
 * writing. channelId is the value that Channel copies into its own id.
 */
package com.rennozo.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = Inclusion.NON_NULL)
public class Profile
{
    public static final int GENDER_UNKNOWN = 0;

    public static final int GENDER_MALE = 1;

    public static final int GENDER_FEMALE = 2;

    public String channelId;

    public String user_id;

    public String name;

    public String screen_name;

    public String profile_image_url;

    public String description;

    public String url;

    public String location;

    public String time_zone;

    public int utc_offset;

    public int gender;

    public int followers_count;

    public int favorite_count;

    public int following_count;

    public int message_count;

    public boolean verified;

    /**
     * Maps the gender code to a letter: 1 gives "m", 2 gives "f", and 0 or any other value gives
     * "n".
     */
    public String convertGender()
    {
        if (gender == GENDER_MALE)
            return "m";
        if (gender == GENDER_FEMALE)
            return "f";
        return "n";
    }
}
