/*
 * Gathers everything loaded for editing one stored post: the post itself, its location, attached
 * media, category choices and its stored retry count.
 */
package com.symeria.mojocorelib.data.model;

import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Post;

import java.util.List;

public class PostQueryDto {
    public long itemId;
    public Post post;
    public PostLocationDto locationDto;
    public List<Media> mediaList;
    public List<PostCategoryDto> categoryDto;
    public int retryCount = 0;
}
