/*
 * Downloads the blog's categories through the admin Retrofit client and replaces the locally
 * stored category taxonomies with them. It returns true once the local table has been rewritten
 * and false when the request fails.
 */
package com.symeria.mojocorelib.data.task.other;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Taxonomy;

import java.util.List;

import retrofit2.Response;

public class FetchCategoriesTask extends MojoAsyncTask<Boolean> {

	public FetchCategoriesTask(Context context, BaseTaskCallback<Boolean> callback) {
		super(context, callback);
	}

	@Override
	protected Boolean exec() throws Exception {

		Boolean result = false;
		Response<List<Taxonomy>> listResponse = getAdminClientRetrofit().getCategories().execute();
		if (!listResponse.isSuccessful()) {
			onError("Unable to download WP categories", listResponse.errorBody());
		}
		else {
			// Old category rows are removed only after a successful response, so a failed download
			// keeps the previous set. An empty body still clears them and reports true.
			getWritableDatabase().delete("taxonomies", "type=?", new String[] {Taxonomy.TYPE_CATEGORY});
			List<Taxonomy> categories = listResponse.body();
			if (categories != null && categories.size() > 0) {
				for (Taxonomy category : categories) {
					// Categories whose slug contains "ugc" are never stored locally.
					if (!category.getSlug().contains("ugc")) {
						DatabaseUtil.insertTaxonomy(getWritableDatabase(), WpConfig.getCurrentBlogId(context), category);
					}
				}
			}
			result = true;
		}

		return result;
	}

}
