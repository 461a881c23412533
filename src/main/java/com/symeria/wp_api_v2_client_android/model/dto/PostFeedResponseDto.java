/*
 * Plain holder for one page of the post feed, filled field by field by whoever fetches it.
 */
package com.symeria.wp_api_v2_client_android.model.dto;

import java.util.List;

/**
 * One page of the post feed: its number, the page count from X-WP-TotalPages (0 when unknown) and
 * the items.
 */
public class PostFeedResponseDto {

    public int currentPage;
    public int maxPages;
    public List<PostStreamItem> streamItems;
}
