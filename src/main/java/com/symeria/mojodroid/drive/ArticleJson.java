/*
 * Holds one article in the shape that is serialized to content.json on Drive. Gson writes every
 * field except the transient media list, which only carries the attachments to upload as separate
 * files.
 */
package com.symeria.mojodroid.drive;

import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.wp_api_v2_client_android.model.Media;

import java.util.ArrayList;

public class ArticleJson {

	public String headline;
	public String body;
	public long date;
	public String status;
	public String sections;
	public PostLocationDto location;
	/**
	 * Transient, so Gson leaves it out of content.json; the upload service fills it from the
	 * attachments table and uploads each entry on its own.
	 */
	public transient ArrayList<Media> media = new ArrayList<>();

	@Override
	public String toString() {
		// Lists every field except media.
		final StringBuffer sb = new StringBuffer("ArticleJson{");
		sb.append("headline='").append(headline).append('\'');
		sb.append(", body='").append(body).append('\'');
		sb.append(", date=").append(date);
		sb.append(", status='").append(status).append('\'');
		sb.append(", sections='").append(sections).append('\'');
		sb.append(", location=").append(location);
		sb.append('}');
		return sb.toString();
	}
}
