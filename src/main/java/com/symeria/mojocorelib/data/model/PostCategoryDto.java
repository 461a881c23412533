/*
 * Pairs a category with whether the post being edited has it selected.
 */
package com.symeria.mojocorelib.data.model;

import com.symeria.wp_api_v2_client_android.model.Taxonomy;

public class PostCategoryDto {
    public Taxonomy category;
    public boolean selected;
}
