/*
 * Holds an image URL together with low- and high-quality strings.
 */
package com.rennozo.data;

public class PlayButton
{
    public String imageUrl;

    public String lowQuality;

    public String highQuality;
}
