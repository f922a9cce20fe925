/*
 * Shows one moment in full: a header with the author, text, first image and likes sits above a
 * pull-to-refresh list of comments, and a comment box sits in the footer. Startup fills the views
 * from the moment passed in the intent, then reloads it from MomentManager and redraws. Pull-down
 * repeats that reload, and pull-up appends further comments and likes. The moment field is the
 * shared state: like, comment and reply actions update it in the server callbacks and then refresh
 * the adapters from its lists. The options menu offers deletion, visible only when the moment
 * belongs to the logged-in user.
 */
package com.cydedex.ui.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.callback.MomentCallbacks.CommentsCallback;
import com.cydedex.callback.MomentCallbacks.DeleteCallback;
import com.cydedex.callback.MomentCallbacks.MomentCallback;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.MomentItem;
import com.cydedex.helper.ContactManager;
import com.cydedex.helper.ContactManager.ContactListener;
import com.cydedex.helper.LoginManager2;
import com.cydedex.helper.MomentManager;
import com.cydedex.helper.MomentManager.CommentCallback;
import com.cydedex.helper.MomentManager.LikeCallback;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.friends.adapter.CommentAdapter;
import com.cydedex.ui.friends.adapter.LikeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 朋友圈详情界面
 *
 */
public class MomentDetailActivity extends BaseActivity2
		implements OnClickListener, OnTouchListener, OnItemClickListener {
	private PullToRefreshListView commentList; // 评论列表
	private View likedContainer; // 赞
	private GridView likedGrid; // 赞列表
	private ViewGroup footContainer; // 评论输入控件

	private SimpleDraweeView userPhoto; // 联系人头像
	private TextView userNameView; // 联系人昵称
	private TextView momentText; // 动态文本
	private SimpleDraweeView momentImage; // 动态图片
	private TextView timeStampView; // 动态时间
	private TextView likeButton; // 赞按钮
	private TextView commentButton; // 评论按钮

	private EditText commentInput; // 评论输入框
	private TextView sendButton; // 发送按钮

	private LikeAdapter likeAdapter; // 赞列表适配器
	private CommentAdapter commentAdapter; // 评论适配器
	/**
	 * Every method after startup assumes this is non-null, since initViewsAndEvents finishes the
	 * screen when the intent carries no moment.
	 */
	private MomentItem moment = null; // 动态
	/**
	 * Contact passed by the caller; it is forwarded unchanged to the profile screen when the
	 * author's name or photo is tapped.
	 */
	private ContactInfo contact = null;

	private InputMethodManager inputMethodManager; // 键盘管理器

	private MomentManager momentManager = null; // 动态管理
	private ContactManager friendManager; // 联系人管理
	/**
	 * User id the next posted comment replies to; set by tapping a comment, null for a top-level
	 * comment, and cleared after a successful post.
	 */
	private String replyToUserId = null;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_moment_detail);
		setTitle(R.string.moment_detail_title);

		momentManager = MomentManager.getInstance();
		moment = (MomentItem)getIntent().getSerializableExtra("moment");
		contact = (ContactInfo)getIntent().getSerializableExtra("extra_contact_info");
		// Without a moment none of the views can be filled, so the screen closes before any view
		// setup.
		if (moment == null) {
			finish();
			return;
		}

		// Re-runs onPrepareOptionsMenu now that moment is known, so the delete item's visibility
		// reflects the author.
		supportInvalidateOptionsMenu();
		initView();
		bindListeners();
		// The intent's copy is drawn at once, and the server copy replaces it when
		// loadMomentDetail returns.
		refreshMomentViews();
		loadMomentDetail();
	}

	private void loadMomentDetail() {
		momentManager.loadMoment(moment.momentid, new MomentCallback() {
			@Override
			public void onResult(int tag, MomentItem moment) {
				// Ends the pull-down indicator whether or not the load worked; a failed or empty
				// result leaves the current moment on screen.
				commentList.onRefreshComplete();
				if (ResultUtils.isSuccess(tag) && moment != null) {
					// The callback's parameter shadows the field, hence the qualified assignment.
					MomentDetailActivity.this.moment = moment;
					refreshMomentViews();
				}
			}
		});
	}

	private void initView() {
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		commentList = (PullToRefreshListView)findViewById(R.id.xlv_moment_comments);
		View contentView = LayoutInflater.from(this).inflate(R.layout.item_moment_detail_header, null);

		// header
		userPhoto = (SimpleDraweeView)contentView.findViewById(R.id.iv_user_photo);
		momentImage = (SimpleDraweeView)contentView.findViewById(R.id.iv_moment_image);
		userNameView = (TextView)contentView.findViewById(R.id.tv_user_name);
		momentText = (TextView)contentView.findViewById(R.id.tv_moment_text);
		timeStampView = (TextView)contentView.findViewById(R.id.tv_time_stamp);
		likeButton = (TextView)contentView.findViewById(R.id.tv_moment_like);
		commentButton = (TextView)contentView.findViewById(R.id.tv_moment_comment);

		likedContainer = contentView.findViewById(R.id.ll_liked_container);
		likedGrid = (GridView)likedContainer.findViewById(R.id.gv_liked_content);

		// The header scrolls with the comments as a header row of the list, which is why
		// onItemClick shifts positions.
		commentList.getRefreshableView().addHeaderView(contentView);
		// BOTH enables pull-down, which reloads the moment, and pull-up, which fetches more
		// comments, as handled in refreshListener.
		commentList.setMode(PullToRefreshBase.Mode.BOTH);

		// foot
		footContainer = (ViewGroup)findViewById(R.id.ll_foot_container);
		commentInput = (EditText)footContainer.findViewById(R.id.et_foot_post_content);
		sendButton = (TextView)footContainer.findViewById(R.id.btn_foot_post_send);
	}

	private void focusCommentInput() {
		ListView actualListView = commentList.getRefreshableView();
		actualListView.setSelection(commentList.getBottom());

		commentInput.setFocusable(true);
		commentInput.requestFocusFromTouch();
		commentInput.requestFocus();

		// Toggles the soft keyboard rather than forcing it open, so tapping the comment button
		// while the keyboard is up hides it.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void hideKeyboard() {
		// Hides only when the input method is active; the window token comes from commentInput.
		if (inputMethodManager.isActive())
			inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
	}

	private void refreshMomentViews() {
		likeButton.setSelected(moment.isLiked());
		timeStampView.setText(moment.showTime(this));

		if (TextUtils.isEmpty(moment.describe)) {
			momentText.setVisibility(View.GONE);
		} else {
			momentText.setVisibility(View.VISIBLE);

			// Newlines become <br/> because HTML parsing treats raw newlines as spaces; toString
			// on the result then drops styling, so tags are removed and entities decoded, e.g.
			// "a&amp;b\nc" displays as a&b on one line and c on the next.
			String htmlText = moment.describe.replace("\n", "<br/>");
			Spanned spannedText = Html.fromHtml(htmlText);
			String simpleText = spannedText.toString();
			momentText.setText(simpleText);
		}

		if (AppUtils.isListEmpty(moment.resourceid)) {
			momentImage.setVisibility(View.GONE);
		} else {
			momentImage.setVisibility(View.VISIBLE);
			// The placeholder shows until the asynchronous load of the first resource id finishes;
			// any further resource ids are not displayed.
			momentImage.setActualImageResource(R.drawable.default_bg);
			ImageLoader.setViewImage(UrlUtil.buildImageUrl(moment.resourceid.get(0)), momentImage);
		}

		// The like adapter is built once and then pointed at the current moment's like list.
		if (likeAdapter == null) {
			likeAdapter = new LikeAdapter(this, moment.like);
		} else {
			likeAdapter.setData(moment.like);
		}
		likedGrid.setAdapter(likeAdapter);
		// The like area is hidden entirely when there are no likes, so no empty strip shows in the
		// header.
		if (AppUtils.isListEmpty(moment.like)) {
			likedContainer.setVisibility(View.GONE);
		} else {
			likedContainer.setVisibility(View.VISIBLE);
		}

		// Unlike the like adapter, the comment adapter is rebuilt on every refresh and bound anew
		// to the list.
		commentAdapter = new CommentAdapter(this, moment.comment);
		commentList.setAdapter(commentAdapter);
		if (getFriendManager() != null) {
			getFriendManager().getContact(moment.userid, new ContactListener() {
				@Override
				public void onResult(ContactInfo contactInfo) {
					if (contactInfo != null) {
						userNameView.setText(contactInfo.showName());
						// A contact whose display name equals the public-account string gets a
						// bundled icon instead of a downloaded photo.
						if (contactInfo.showName().equals(AppUtil.getStringRes(R.string.txt_public_name))) {
							userPhoto.setActualImageResource(R.drawable.icon_cydedex_helper);
						} else {
							ImageLoader.setViewImage(UrlUtil.buildImageUrl(contactInfo.photoid), userPhoto);
						}
					}
				}
			});
		}

	}

	private void toggleLike() {
		// The current like state picks the request; the button and like grid change only after the
		// server reports success, so a failed call leaves them as they were.
		if (!moment.isLiked()) {
			momentManager.likeMoment(moment.momentid, new CommentCallback() {
				@Override
				public void onResult(int tag, String momentId, CommentItem comment) {
					if (ResultUtils.isSuccess(tag)) {
						moment.addComment(comment);
						likeAdapter.notifyDataSetChanged();
						likeButton.setSelected(true);
					}
				}
			});
		} else {
			// Passes the user's own like entry so the server knows which like to remove; the same
			// entry is then removed locally.
			momentManager.unlikeMoment(moment.momentid, moment.myLikeComment(), new LikeCallback() {
				@Override
				public void onResult(int tag) {
					if (ResultUtils.isSuccess(tag)) {
						moment.delComment(moment.myLikeComment());
						likeAdapter.notifyDataSetChanged();
						likeButton.setSelected(false);
					}
				}
			});
		}
	}

	private void bindListeners() {
		commentList.setOnRefreshListener(refreshListener);
		commentList.setOnItemClickListener(this);
		momentImage.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		userNameView.setOnClickListener(this);
		userPhoto.setOnClickListener(this);
		likeButton.setOnClickListener(this);
		commentButton.setOnClickListener(this);
		commentList.setOnTouchListener(this);
		commentInput.addTextChangedListener(new SendButtonWatcher());
	}

	/**
	 * Pull-down reloads the whole moment; pull-up fetches comments and likes and appends them to
	 * the moment's lists.
	 */
	private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			loadMomentDetail();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			momentManager.loadComments(moment, new CommentsCallback() {
				@Override
				public void onResult(int tag, List<CommentItem> comment, List<CommentItem> like) {
					// Called first so the pull-up indicator stops even on failure.
					commentList.onRefreshComplete();
					if (ResultUtils.isSuccess(tag)) {
						if (!AppUtils.isListEmpty(comment)) {
							// A moment may arrive with no comment list, so one is created before
							// appending; the like branch below does the same.
							if (moment.comment == null) {
								moment.comment = new ArrayList<CommentItem>();
							}
							for (CommentItem ci : comment)
								moment.comment.add(ci);
							if (commentAdapter != null) {
								commentAdapter.setData(moment.comment);
								commentAdapter.notifyDataSetChanged();
							}
						}
						if (!AppUtils.isListEmpty(like)) {
							if (moment.like == null) {
								moment.like = new ArrayList<CommentItem>();
							}
							for (CommentItem ci : like)
								moment.like.add(ci);
							if (likeAdapter != null) {
								likeAdapter.setData(moment.like);
								likeAdapter.notifyDataSetChanged();
							}
							// Shows the like area once likes exist, since refreshMomentViews hides
							// it when the moment started with none.
							likedContainer.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	};

	/**
	 * Fetches the ContactManager singleton on first use and caches it in friendManager.
	 */
	private ContactManager getFriendManager() {
		if (friendManager == null)
			friendManager = ContactManager.getInstance();
		return friendManager;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.tv_user_name:
		case R.id.iv_user_photo:
			// Opens the profile of the contact given in the intent, which may be null if the
			// caller passed none.
			Intent inten = new Intent(this, FriendProfileActivity.class);
			inten.putExtra("extra_contact_info", contact);
			startActivity(inten);
			break;

		case R.id.iv_moment_image:
			// Opens the browser on the first resource id only, the same image the header shows.
			if (moment != null && !AppUtils.isListEmpty(moment.resourceid)) {
				Intent intent = new Intent(this, ImageBrowserActivity.class);
				intent.putExtra("image_id", moment.resourceid.get(0));
				startActivity(intent);
			}
			break;

		case R.id.tv_moment_like:
			toggleLike();
			break;

		case R.id.tv_moment_comment:
			focusCommentInput();
			break;

		case R.id.btn_foot_post_send:
			final String commentText = commentInput.getText().toString();
			// Empty text does nothing; SendButtonWatcher also keeps the send button disabled while
			// the box is empty.
			if (TextUtils.isEmpty(commentText)) {
				break;
			}

			// Blocks a second send while the request is pending; the callback re-enables the
			// button on success and on failure.
			v.setEnabled(false);
			momentManager.postComment(moment.momentid, commentText, replyToUserId, new CommentCallback() {
				@Override
				public void onResult(int tag, String momentId, CommentItem comment) {
					v.setEnabled(true);
					if (ResultUtils.isSuccess(tag) && comment != null) {
						if (moment.comment == null) {
							moment.comment = new ArrayList<CommentItem>();
						}
						moment.comment.add(comment);
						// The stored count goes up by one to match the added comment, because the
						// moment is not reloaded.
						++moment.comment_count;
						if (commentAdapter != null) {
							commentAdapter.setData(moment.comment);
							commentAdapter.notifyDataSetChanged();
						}
						// Clearing both makes the next comment top-level with an empty box; on
						// failure the text and reply target stay for a retry.
						replyToUserId = null;
						commentInput.setText(null);
					} else {
						AppUtil.showShortToast(ResultUtils.getErrorMessage(tag));
					}
				}
			});

			// Runs right after the request is sent, without waiting for the result.
			hideKeyboard();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			hideKeyboard();
		}
		// Returning false lets the list still scroll and handle the touch; the touch only closes
		// the keyboard.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 identifies the delete action in onOptionsItemSelected and
		// onPrepareOptionsMenu.
		MenuItem menuItem = menu.add(0, 3, 0, getString(R.string.delete));
		menuItem.setIcon(R.drawable.menu_icon_delete);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 3) {
			DialogUtils.showResDialogNoTitle(this, R.string.moment_detail_delete_moment,
					R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive (delete) button sends the request; on success the
							// screen closes, otherwise the error is shown and the screen stays.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								if (moment != null) {
									momentManager.deleteMoment(moment.momentid, new DeleteCallback() {
										@Override
										public void onResult(int tag) {
											if (ResultUtils.isSuccess(tag)) {
												finish();
											} else {
												AppUtil.showShortToast(ResultUtils.getErrorMessage(tag));
											}
										}
									});
								}
							}
						}
					});

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(3);
		// Delete is visible only when the moment's author id equals the logged-in user's id; with
		// no moment or no author it is hidden.
		if(moment != null && moment.userid != null) {
			item.setVisible(moment.userid.equals(LoginManager2.getUserId()));
		} else {
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the send button enabled exactly while the comment box holds at least one character.
	 */
	private class SendButtonWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				sendButton.setEnabled(true);
			} else {
				sendButton.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
		if (AppUtils.isListEmpty(moment.comment)) {
			return;
		}
		// The first two list rows are not comments, so row 2 maps to comment 0; clicks on rows 0
		// and 1, or past the last comment, fall out of range and are ignored.
		position -= 2;
		if (position < 0 || position >= moment.comment.size()) {
			return;
		}

		// A one-element array gives the contact callback a slot to write into, since captured
		// locals must be effectively final.
		final String[] hint = new String[1];
		CommentItem item = moment.comment.get(position);
		// The tapped comment's author becomes the reply target even when it is the current user.
		replyToUserId = item.userid;
		// For the user's own comment the plain comment hint is used; for anyone else the hint
		// names the author, looked up through ContactManager.
		if (LoginManager2.getUserId().equals(item.userid)) {
			hint[0] = getResources().getString(R.string.moment_comment_hint);
		} else {
			getFriendManager().getContact(item.userid, new ContactListener() {
				@Override
				public void onResult(ContactInfo contact) {
					if (contact != null) {
						hint[0] = getString(R.string.reply_to, contact.showName());
					}
				}
			});
		}
		commentInput.setHint(hint[0]);
	}
}
