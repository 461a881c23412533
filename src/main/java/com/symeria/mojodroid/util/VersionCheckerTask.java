package com.symeria.mojodroid.util;

import android.content.Context;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.DeviceUtil;
import com.google.gson.JsonObject;

/**
 * Reads app_versions.json, {"versionCode": N}, and answers true when N is newer than the
 * installed version.
 */
public class VersionCheckerTask extends BaseAsyncTask<Boolean> {

  private byte[] versionFileData;

  public VersionCheckerTask(Context context, byte[] versionFileData, BaseTaskCallback<Boolean> callback) {
    super(context, callback);
    this.versionFileData = versionFileData;
  }

  @Override
  protected Boolean exec() throws Exception {
    JsonObject versions = gson.fromJson(new String(versionFileData, "UTF-8"), JsonObject.class);
    return versions.get("versionCode").getAsInt() > DeviceUtil.getAppVersionCode(context);
  }
}
