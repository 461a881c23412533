/*
 * Edits one post: it fills a title and body form, a media grid, a location row and optional
 * categories, and saves them as a draft whenever the fragment pauses. postId decides which path
 * onResume takes: -1 asks QueryNextIdTask for a fresh id, anything else reloads the stored post
 * with its media, location, categories and retry count. The hasMedia and hasLocation flags are set
 * by the show methods and read by savePostToDb, so content other than text still gets a post
 * persisted. Attach buttons and the location row do no work here; they pass an action code and the
 * current postId to the hosting activity through PostListener.
 */
package com.symeria.mojocorelib.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.ui.ClickableRecyclerView;
import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.fabarcmenu.FabArcMenu;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.adapter.CategoryAdapter;
import com.symeria.mojocorelib.data.adapter.PostMediaAdapter;
import com.symeria.mojocorelib.data.adapter.dragdrop.OnStartDragListener;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.model.PostCategoryDto;
import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.mojocorelib.data.model.PostQueryDto;
import com.symeria.mojocorelib.data.task.QueryPostWithExtrasTask;
import com.symeria.mojocorelib.data.task.media.QueryMediaTask;
import com.symeria.mojocorelib.data.task.meta.DeletePostMetaTask;
import com.symeria.mojocorelib.data.task.meta.PersistPostMetaTask;
import com.symeria.mojocorelib.data.task.other.QueryCategoriesTask;
import com.symeria.mojocorelib.data.task.other.QueryNextIdTask;
import com.symeria.mojocorelib.data.task.post.PersistPostTask;
import com.symeria.mojocorelib.ui.PostActivity;
import com.symeria.mojocorelib.ui.PostAddMediaActivity;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Meta;
import com.symeria.wp_api_v2_client_android.model.Post;

import java.util.ArrayList;
import java.util.List;

public class PostCreateFragment extends BaseFragment implements View.OnClickListener, OnStartDragListener
{
    /**
     * Callbacks the host activity implements: onItemIdReceived after a new id arrives, startAction
     * for each attach or location request, and showItemRetryCount when the loaded post reports a
     * positive retry count.
     */
    public interface PostListener
    {
        public void onItemIdReceived(long postId);

        public void startAction(int actionCode, long postId);

        public void showItemRetryCount(int retryCount);
    }

    /**
     * Bundle keys; ARTICLE_ID is used both for arguments and for saved instance state.
     */
    private static final String ARTICLE_MEDIA_LIST = "com.symeria.mojocorelib.extra.media_item_list";
    private static final String ARTICLE_ID = "com.symeria.mojocorelib.extra.article_id";
    private static final String MEDIA_FLAG = "post.from_media";

    /**
     * -1 means no id has been assigned yet; onResume tests for exactly this value to choose
     * between loading a post and requesting a new id.
     */
    private long postId = -1;
    /**
     * hasMedia and hasLocation count as content in savePostToDb, so a post with empty text but an
     * attachment is still saved; sectionsEnabled mirrors a resource flag and gates all category
     * handling.
     */
    private boolean hasMedia = false, hasLocation = false, sectionsEnabled = false;

    private TextInputEditText titleInput, bodyInput;
    private View locationView, categoriesView;
    private FabArcMenu attachMenu;
    private ClickableRecyclerView categoriesRecycler;
    private CategoryAdapter categoryAdapter;
    private PostMediaAdapter mediaAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Set in onAttach only when the host is a PostActivity and cleared in onDetach; the callers
     * below call it directly.
     */
    private PostListener listener;

    public PostCreateFragment()
    {
    }

    /**
     * Passing -1 starts a new post, because onResume then requests the next id instead of loading.
     */
    public static PostCreateFragment newInstance(long articleId)
    {
        Bundle args = new Bundle();
        args.putLong(ARTICLE_ID, articleId);
        PostCreateFragment fragment = new PostCreateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the id, the media flag and the parcelable media list in the arguments.
     */
    public static PostCreateFragment newInstanceWithMedia(long articleId, ArrayList<MojoMediaDto> mediaList)
    {
        Bundle args = new Bundle();
        args.putLong(ARTICLE_ID, articleId);
        args.putBoolean(MEDIA_FLAG, true);
        args.putParcelableArrayList(ARTICLE_MEDIA_LIST, mediaList);
        PostCreateFragment fragment = new PostCreateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_post_create, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Saved state takes priority over arguments; with neither present postId stays -1 and a
        // new post is started.
        if (savedInstanceState != null)
        {
            // A recreated fragment keeps the id it had, which may have come from requestNewPostId.
            postId = savedInstanceState.getLong(ARTICLE_ID, -1);
        }
        else if (getArguments() != null)
        {
            postId = getArguments().getLong(ARTICLE_ID, -1);
        }

        // Read once per view creation; it hides the categories section here and decides in
        // onResume and loadExistingPost whether categories are loaded.
        sectionsEnabled = getResources().getBoolean(R.bool.mojo_ui_post_sections_enabled);

        titleInput = (TextInputEditText) view.findViewById(R.id.et_post_title);
        // Mirrors the title into the activity title as the user types, falling back to the
        // new-article string when the field is emptied.
        titleInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                if (s.length() == 0)
                {
                    setActivityTitle(getString(R.string.article_title_new));
                }
                else
                {
                    setActivityTitle(s.toString());
                }
            }
        });

        bodyInput = (TextInputEditText) view.findViewById(R.id.et_post_body);

        locationView = view.findViewById(R.id.v_post_location);
        locationView.setOnClickListener(this);

        categoriesView = view.findViewById(R.id.v_post_categories);
        categoriesRecycler = (ClickableRecyclerView) view.findViewById(R.id.recycler_view_categories);
        // A tap toggles the category's state in the adapter; savePostToDb later passes the
        // adapter's whole data list to PersistPostTask.
        categoriesRecycler.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener()
        {
            @Override
            public void onItemClicked(final int position, final View view)
            {
                categoryAdapter.switchItemState(position);
            }
        });
        categoryAdapter = new CategoryAdapter(getContext());
        categoriesRecycler.setAdapter(categoryAdapter);

        if (!sectionsEnabled)
        {
            categoriesView.setVisibility(View.GONE);
        }

        // fab menu; the action codes are handled by the listener
        attachMenu = (FabArcMenu) view.findViewById(R.id.fab_menu_attach_media);
        // Each child button is added only when its resource flag is true, so the menu can hold
        // anywhere from none to all five.
        if (getResources().getBoolean(R.bool.mojo_ui_fab_enable_cam_image))
        {
            attachMenu.addChildFab("Take picture", R.drawable.ic_camera_alt_black_24dp, R.color.fab_1, new FabArcMenu.FabArcButtonInteraction()
            {
                @Override
                public void onButtonClicked()
                {
                    // postId is read when the button is clicked, not when it is created, so a
                    // click before requestNewPostId answers passes -1.
                    listener.startAction(PostActivity.ACTION_CAMERA, postId);
                }
            });
        }

        if (getResources().getBoolean(R.bool.mojo_ui_fab_enable_cam_video))
        {
            attachMenu.addChildFab("Record video", R.drawable.ic_videocam_black_24dp, R.color.fab_2, new FabArcMenu.FabArcButtonInteraction()
            {
                @Override
                public void onButtonClicked()
                {
                    listener.startAction(PostActivity.ACTION_VIDEO, postId);
                }
            });
        }

        if (getResources().getBoolean(R.bool.mojo_ui_fab_enable_attach))
        {
            attachMenu.addChildFab("Attach media", R.drawable.ic_photo_library_black_24dp, R.color.fab_5, new FabArcMenu.FabArcButtonInteraction()
            {
                @Override
                public void onButtonClicked()
                {
                    listener.startAction(PostActivity.ACTION_ATTACH, postId);
                }
            });
        }

        if (getResources().getBoolean(R.bool.mojo_ui_fab_enable_audio))
        {
            attachMenu.addChildFab("Record audio", R.drawable.ic_mic_black_24dp, R.color.fab_3, new FabArcMenu.FabArcButtonInteraction()
            {
                @Override
                public void onButtonClicked()
                {
                    listener.startAction(PostActivity.ACTION_AUDIO, postId);
                }
            });
        }

        if (getResources().getBoolean(R.bool.mojo_ui_fab_enable_location))
        {
            attachMenu.addChildFab("Add location", R.drawable.ic_add_location_black_24dp, R.color.fab_4, new FabArcMenu.FabArcButtonInteraction()
            {
                @Override
                public void onButtonClicked()
                {
                    listener.startAction(PostActivity.ACTION_LOCATION, postId);
                }
            });
        }

        // Arranges the child buttons added above, so it has to come after all of the addChildFab
        // calls.
        attachMenu.layoutChildFabs();

        // recycler view
        ClickableRecyclerView mediaRecycler = (ClickableRecyclerView) view.findViewById(R.id.recycler_view_post_media);
        // Media thumbnails are laid out in three columns.
        mediaRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // The fragment is handed over as the OnStartDragListener that the adapter calls back into
        // onStartDrag.
        mediaAdapter = new PostMediaAdapter(getContext(), this);
        mediaRecycler.setAdapter(mediaAdapter);
        mediaRecycler.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener()
        {
            @Override
            public void onItemClicked(final int position, final View view)
            {
                // Opens the preview screen for this post, starting at the tapped thumbnail's
                // position.
                startActivity(PostAddMediaActivity.startForPreviews(getContext(), postId, position));
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (postId != -1)
        {
            // Runs on every resume, and onPause has just saved the form, so coming back from
            // another screen reloads the stored post, media and location into the form.
            loadExistingPost();
        }
        else
        {
            // Once the id arrives postId is no longer -1, so later resumes load the post instead;
            // if the request fails postId stays -1 and the next resume asks again.
            requestNewPostId();
            if (sectionsEnabled)
            {
                loadCategories();
            }

            // we've just started writing a new post, so display the FAB menu
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Opens the attach menu half a second after a new post starts, so the attach
                    // options are visible straight away.
                    attachMenu.toggleFabFan();
                }
            }, 500);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves as a draft (isPublish false) with no callback each time the fragment leaves the
        // foreground.
        savePostToDb(false, null);
    }

    @Override
    public void onClick(final View v)
    {
        if (v.getId() == R.id.v_post_location)
        {
            // The location row sends the same action code as the location button in the attach
            // menu.
            listener.startAction(PostActivity.ACTION_LOCATION, postId);
        }
    }

    /**
     * Requests the next id for "posts"; on success it stores the id and reports it to the host,
     * while failure is only logged.
     */
    private void requestNewPostId()
    {
        new QueryNextIdTask(getContext(), "posts", new SimpleTaskCallback<Long>()
        {
            @Override
            public void onTaskSuccess(final Long nextId)
            {
                handleNewId(nextId);
            }

            public void handleNewId(final Long nextId)
            {
                LogUtils.v("Got new ID for this post : " + nextId);
                postId = nextId;
                listener.onItemIdReceived(postId);
            }

            @Override
            public void onTaskFailure(final BaseAsyncTask task, final String message)
            {
                super.onTaskFailure(task, message);
                LogUtils.d("Unable to get next post ID : " + message);
            }
        }).run();
    }

    private void loadExistingPost()
    {
        // A single query returns the post together with its media, location, categories and retry
        // count, and handlePost spreads them over the form.
        new QueryPostWithExtrasTask(getContext(), postId, new SimpleTaskCallback<PostQueryDto>()
        {
            @Override
            public void onTaskSuccess(final PostQueryDto queryDto)
            {
                handlePost(queryDto);
            }

            public void handlePost(final PostQueryDto queryDto)
            {
                showPost(queryDto.post);
                showMedia(queryDto.mediaList);
                showLocation(queryDto.locationDto);
                if (sectionsEnabled)
                {
                    showCategories(queryDto.categoryDto);
                }
                if (queryDto.retryCount > 0)
                {
                    listener.showItemRetryCount(queryDto.retryCount);
                }
            }
        }).run();
    }

    /**
     * Persists only when there is a title, body, media or location. "&", "<" and ">" become their
     * entities and line breaks become "<br />" because showPost reads the body back through
     * Html.fromHtml. For example "a\nb" is stored as "a<br />b" and shows as two lines again.
     */
    public void savePostToDb(boolean isPublish, SimpleTaskCallback<Long> dbCallback)
    {
        if (titleInput.getText().length() > 0 || bodyInput.getText().length() > 0 || hasMedia || hasLocation)
        {
            String title = titleInput.getText().toString();
            // "&" is escaped first so the entities added afterwards are not escaped again: "<"
            // becomes "&lt;", whereas escaping "&" last would turn it into "&amp;lt;".
            String body = bodyInput.getText().toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("\\n", "<br />");

            // a post with content but no title gets a unique placeholder title
            if (TextUtils.isEmpty(title))
            {
                if (hasMedia || hasLocation || !TextUtils.isEmpty(body))
                {
                    // For example, post 42 with a body but no title is saved with the title
                    // "Draft-42".
                    title = "Draft-" + postId;
                }
            }

            // dbCallback may be null, as when onPause saves; the category list carries the states
            // toggled in the adapter.
            new PersistPostTask(getContext(), postId, title, body, categoryAdapter.getData(), isPublish, dbCallback).run();
        }
        else
        {
            LogUtils.v("Post doesn't have any content; not persisting");
        }
    }

    /*
     * Load our post into the form
     */
    private void showPost(Post post)
    {
        // The title is filled in before the null check, so a post without content still shows its
        // title and leaves the body field as it was.
        titleInput.setText(post.getTitle().getRendered());

        if (post.getContent() == null || post.getContent().getRendered() == null)
        {
            return;
        }

        // fromHtml undoes the escaping and the "<br />" line breaks added by savePostToDb.
        bodyInput.setText(Html.fromHtml(post.getContent().getRendered()));
    }

    private void showMedia(List<Media> mediaList)
    {
        mediaAdapter.setData(mediaList);
        // An empty list deletes the "az_images" meta; a non-empty one marks the post as having
        // media.
        if (mediaList.size() == 0)
        {
            // when all media are deleted, also delete the postmeta
            DeletePostMetaTask.newTask(getContext(), postId, "az_images", null).run();
        }
        else
        {
            hasMedia = true;
        }
    }

    private void showLocation(PostLocationDto locationDto)
    {
        if (locationDto != null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(locationDto.address);
            // A latitude of -1 shows the address alone; otherwise, for example, address "A" at
            // 1.5, 2.0 shows as "A" with "(1.5, 2.0)" on the next line.
            if (locationDto.latitude != -1)
            {
                builder.append("\n").append("(").append(locationDto.latitude).append(", ").append(locationDto.longitude).append(")");
            }
            ((TextView) locationView.findViewById(R.id.tv_post_location)).setText(builder.toString());

            // attach delete listener to the ImageButton
            ((ImageButton) locationView.findViewById(R.id.btn_location_delete)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Nothing is removed unless the user confirms with Yes.
                    DialogUtil.getDialogBuilder(getContext()).setMessage("Remove location?").setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            removeLocation();
                        }
                    }).setNegativeButton("No", null).create().show();
                }
            });

            locationView.setVisibility(View.VISIBLE);
            hasLocation = true;
        }
        else
        {
            // A null location hides the row and clears the flag, so location no longer counts as
            // content when saving.
            locationView.setVisibility(View.GONE);
            hasLocation = false;
        }
    }

    private void loadCategories()
    {
        // Only used for a new post; an existing post gets its categories from
        // QueryPostWithExtrasTask.
        new QueryCategoriesTask(getContext(), new SimpleTaskCallback<List<PostCategoryDto>>()
        {
            @Override
            public void onTaskSuccess(final List<PostCategoryDto> categoryList)
            {
                handleCategories(categoryList);
            }

            public void handleCategories(final List<PostCategoryDto> categoryList)
            {
                showCategories(categoryList);
            }
        }).run();
    }

    private void showCategories(List<PostCategoryDto> categoriesList)
    {
        if (categoriesList.size() > 0)
        {
            // Up to eight categories use two columns and nine or more use three, so 8 gives two
            // columns and 9 gives three; an empty list hides the section.
            if (categoriesList.size() <= 8)
            {
                categoriesRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
            else
            {
                categoriesRecycler.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            }

            categoriesRecycler.setAdapter(categoryAdapter);
            categoryAdapter.setData(categoriesList);

            categoriesView.setVisibility(View.VISIBLE);
        }
        else
        {
            categoriesView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the UI and the flag first, then deletes the same three meta keys that saveLocationDto
     * writes.
     */
    private void removeLocation()
    {
        // remove location from TextView, hide location view, update hasLocation flag
        ((TextView) locationView.findViewById(R.id.tv_post_location)).setText("");
        locationView.setVisibility(View.GONE);
        hasLocation = false;

        // get rid of the corresponding postmeta in the database
        List<String> metaKeys = new ArrayList<>();
        metaKeys.add("az_address");
        metaKeys.add("az_latitude");
        metaKeys.add("az_longitude");

        new DeletePostMetaTask(getContext(), postId, metaKeys, new SimpleTaskCallback<Boolean>()
        {
            @Override
            public void onTaskSuccess(final Boolean result)
            {
                handleDeleteResult(result);
            }

            public void handleDeleteResult(final Boolean result)
            {
                LogUtils.v("Delete location meta for : " + postId);
            }

            @Override
            public void onTaskFailure(final BaseAsyncTask task, final String message)
            {
                super.onTaskFailure(task, message);
                LogUtils.w("Unable to delete location meta for : " + postId);
            }
        }).run();
    }

    /**
     * Refreshes only the media grid and hasMedia for the current postId; an empty or null result
     * deletes the "az_images" meta, while a failure only logs.
     */
    public void loadMediaFromDb()
    {
        new QueryMediaTask(getContext(), postId, new SimpleTaskCallback<List<Media>>()
        {
            @Override
            public void onTaskSuccess(final List<Media> result)
            {
                handleMedia(result);
            }

            public void handleMedia(final List<Media> mediaList)
            {
                mediaAdapter.setData(mediaList);
                if (mediaList.size() == 0)
                {
                    // when all media are deleted, also delete the postmeta
                    DeletePostMetaTask.newTask(getContext(), postId, "az_images", null).run();
                }
                else
                {
                    hasMedia = true;
                }
            }

            @Override
            public void onTaskResultNull()
            {
                DeletePostMetaTask.newTask(getContext(), postId, "az_images", null).run();
            }

            @Override
            public void onTaskFailure(final BaseAsyncTask task, final String message)
            {
                super.onTaskFailure(task, message);
                LogUtils.w("Unable to read media for post (" + postId + ") : " + message);
            }
        }).run();
    }

    /**
     * Latitude and longitude are stored as strings built with string concatenation; the keys match
     * those deleted by removeLocation.
     */
    public void saveLocationDto(PostLocationDto locationDto)
    {
        List<Meta> metaList = new ArrayList<>();
        metaList.add(new Meta().withKey("az_address").withValue(locationDto.address));
        metaList.add(new Meta().withKey("az_latitude").withValue("" + locationDto.latitude));
        metaList.add(new Meta().withKey("az_longitude").withValue("" + locationDto.longitude));
        new PersistPostMetaTask(getContext(), postId, metaList, new SimpleTaskCallback<Boolean>()
        {
            @Override
            public void onTaskSuccess(final Boolean result)
            {
                handleMetaResult(result);
            }

            public void handleMetaResult(final Boolean result)
            {
                LogUtils.v("Inserted/updated Meta locations");
            }

            @Override
            public void onTaskFailure(final BaseAsyncTask task, final String message)
            {
                super.onTaskFailure(task, message);
                LogUtils.w("Unable to persist meta : " + message);
            }
        }).run();
        // The form shows the location as soon as the task is started, whatever the persist result
        // turns out to be.
        showLocation(locationDto);
    }

    /**
     * Only a typed title makes the post publishable; body, media or location alone do not, unlike
     * savePostToDb, which supplies a draft title.
     */
    public boolean readyForPublish()
    {
        return !TextUtils.isEmpty(titleInput.getText().toString());
    }

    @Override
    public void onStartDrag(final RecyclerView.ViewHolder viewHolder)
    {
        // No ItemTouchHelper is attached to the media grid, so there is no drag to start.
        if (itemTouchHelper != null)
        {
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Fragment boilerplate
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof PostActivity)
        {
            // The cast assumes PostActivity implements PostListener; any other host leaves
            // listener null.
            listener = (PostListener) context;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Lets onViewCreated restore an id obtained from requestNewPostId, which the arguments do
        // not contain.
        outState.putLong(ARTICLE_ID, postId);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops the reference so the fragment does not keep the detached activity.
        listener = null;
    }

    // ---------------------------------------------------------------------------------------------
    // BaseFragment methods
    // ---------------------------------------------------------------------------------------------

    @Override
    protected boolean hasBroadcasts()
    {
        return false;
    }
}
