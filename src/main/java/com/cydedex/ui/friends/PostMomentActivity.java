/*
 * Composes and publishes a new moment from typed text and an optional list of photo paths given by
 * the caller. Submitting with photos compresses them on a background thread, then a handler
 * message posts them from the thread that created the handler. Text-only posts go straight to
 * MomentManager. On success the new moment is returned to the caller as the activity result and
 * the screen closes.
 */
package com.cydedex.ui.friends;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.TextLengthFilter;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.MomentItem;
import com.cydedex.helper.MomentManager;
import com.cydedex.helper.MomentManager.PostCallback;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageCompressor;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

/**
 * 发表朋友圈界面
 *
 */
public class PostMomentActivity extends BaseActivity2 {

	/**
	 * Text captured at submit time; the handler posts this value, not the live input.
	 */
	private String content;

	private SimpleDraweeView photoView;
	private EditText contentInput;
	private LoadingBtn submitButton;
	private TextView countView;
	private List<String> photoPaths = null;
	/**
	 * Compressed copies of photoPaths, filled by processPhotos in the same order.
	 */
	private List<String> processedPhotoPaths = null;
	private MomentManager momentManager = null;

	private Handler handler = null;

	@Override
	protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
		return ActivityConfig.TransitionMode.FADE;
	}

	@Override
	protected void initViewsAndEvents(Bundle bundle) {
		setContentView(R.layout.activity_post_moment);
		setTitle(R.string.people_postmoment_title);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("photo")) {
			photoPaths = (List<String>) intent.getSerializableExtra("photo");
		}
		momentManager = MomentManager.getInstance();
		initView();
	}

	/**
	 *
	 *	handler比view构造靠后
	 * */
	@SuppressLint("HandlerLeak")
	private void prepareHandler() {
		// Created once and reused; a Handler built with no arguments binds to the calling thread's
		// looper, and this is called from the click listener on the main thread, so handleMessage
		// runs there.
		if (this.handler != null)
			return;

		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				// Nothing is posted once the user has chosen to leave the screen.
				if (msg.what == 1 && !isFinishing()) {
					submitMoment(content, processedPhotoPaths);
				}
			}
		};
	}

	private void initView() {
		photoView = (SimpleDraweeView) findViewById(R.id.iv_moment_image);
		contentInput = (EditText) findViewById(R.id.ev_moment_text);
		submitButton = (LoadingBtn) findViewById(R.id.btn_submit);
		countView = (TextView) findViewById(R.id.moment_text_num);

		// Only the first photo is previewed, loaded from its local file path.
		if (AppUtils.isListEmpty(photoPaths))
			photoView.setVisibility(View.GONE);
		else {
			photoView.setVisibility(View.VISIBLE);
			ImageLoader.setViewImage(UrlUtil.toFileUrl(photoPaths.get(0)), photoView);
		}

		submitButton.setOnClickListener(submitClickListener);

		updateTextCount();
		contentInput.addTextChangedListener(contentWatcher);

		// The filter caps input at the same 100 that updateTextCount subtracts from.
		InputFilter[] filters = { new TextLengthFilter(100) };
		contentInput.setFilters(filters);
	}

	private void submitMoment(String content, List<String> paths) {
		momentManager.postMoment(content, paths, new PostCallback() {
			@Override
			public void onResult(int tag, MomentItem momentItem) {
				// Loading stops on both outcomes; on failure the screen stays so the user can
				// submit again.
				submitButton.stopLoading();
				if (ResultUtils.isSuccess(tag)) {
					Intent intent = new Intent();
					intent.putExtra("result", tag);
					intent.putExtra("moment", momentItem);
					PostMomentActivity.this.setResult(RESULT_OK, intent);
					finish();
				} else {
					AppUtil.showShortToast(ResultUtils.getErrorMessage(tag));
				}
			}
		});
	}

	// 计算字数并显示
	private void updateTextCount() {
		// Remaining equals 100 minus the sum of TextLengthFilter.countLength for the text and its
		// char count, e.g. three characters whose countLength is 0 show 97.
		int count1 = TextLengthFilter.countLength(contentInput.getText().toString()) + contentInput.getText().length();
		countView.setText(String.valueOf(100 - count1));
	}

	// 说说内容变化监听器
	final TextWatcher contentWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateTextCount();
		}
	};

	View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			content = contentInput.getText().toString();
			// Submits when either text or photos exist; with neither, the click is ignored and no
			// loading starts.
			if (!TextUtils.isEmpty(content) || !AppUtils.isListEmpty(photoPaths)) {
				if (!AppUtils.isListEmpty(photoPaths)) {
					// The handler must exist before processPhotos starts, since the worker thread
					// sends its message through it.
					prepareHandler();
					processPhotos();
				} else
					submitMoment(content, null);

				submitButton.startLoading();
			}
		}
	};

	private void processPhotos() {
		new Thread(new Runnable() {
			public void run() {
				if (processedPhotoPaths == null) {
					processedPhotoPaths = new ArrayList<String>();
				}
				// Cleared first so a repeated submit does not append to paths from an earlier run.
				processedPhotoPaths.clear();
				for (String path : photoPaths) {
					String processedPath = ImageCompressor.compress(path);
					processedPhotoPaths.add(processedPath);
				}
				// Message 1 hands control back to the handler, which posts content and the
				// compressed paths.
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// Back always asks first; only the exit button closes the screen, and the isFinishing
		// check in the handler then stops any pending post.
		DialogUtils.showResDialogNoTitleCancelable(this, R.string.people_confirm_leave,
				R.string.cancel, R.string.exit, true, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							finish();
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Drops a queued post message so nothing is submitted after the activity is destroyed.
			handler.removeCallbacksAndMessages(null);
		}
	}
}
