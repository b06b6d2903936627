/*
 * Feeds a RecyclerView chat list from a list of Message objects and picks one of three row layouts
 * by message source: player messages use the sender layout, EXTRA messages become centered system
 * notices, and all others use the incoming layout. Binding decides whether a row shows a
 * timestamp. It then renders text as HTML, loads pictures through Glide or fills a video card, and
 * shows send status as a spinner or a retry icon. Taps on links, media and the retry icon call
 * back into the hosting IMActivity, open FAQ, form or preview screens under the request code given
 * at construction, or open a browser. Each holder with a text view owns one SelectTextHelper, also
 * kept in a shared list.
 */
package com.t4f.aics.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.t4f.aics.bean.MediaInfo;
import com.t4f.aics.bean.Message;
import com.t4f.aics.bean.RechargeRecordBean;
import com.t4f.aics.selecttext.SelectTextHelper;
import com.t4f.aics.thirdtool.htmlspanner.ViewUtil;
import com.t4f.aics.thirdtool.htmltextview.HtmlTextView;
import com.t4f.aics.ui.activity.FAQDetailActivity;
import com.t4f.aics.ui.activity.FAQListActivity;
import com.t4f.aics.ui.activity.FormCreateActivity;
import com.t4f.aics.ui.activity.IMActivity;
import com.t4f.aics.ui.activity.ImageAndVideoPreviewActivity;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.utils.RoundedImageView;
import com.t4f.aics.utils.UrlParseUtil;
import com.t4f.aics.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holders are recycled across messages, so the bind branches set the visibility of the content,
 * image and video views explicitly for each content type instead of relying on layout defaults.
 */
public class MessageRecyclerAdapter extends RecyclerView.Adapter<MessageRecyclerAdapter.MessageRecyclerAdapterViewHolder> {
    /**
     * View type codes returned by getItemViewType and passed into the holder constructor, which
     * uses them to look up the matching layout's view IDs.
     */
    private static final int MESSAGE_RECEIVER = 0;
    private static final int MESSAGE_SENDER = 1;
    private static final int MESSAGE_MIDDLE = 2;
    private final Context mContext;
    /**
     * Request code for every startActivityForResult issued from handleUrl, so the host activity
     * can tell these results apart from others.
     */
    private final int IM_REQUEST_CODE;
    /**
     * Held by reference: addHistoryData inserts into this same list, so the caller's list changes
     * with it, while setData swaps it for another list.
     */
    private List<Message> messages;
    /**
     * Gets one entry per holder that has a content view, added the first time that holder binds;
     * nothing in this class removes entries.
     */
    private final ArrayList<SelectTextHelper> selectTextHelperArrayList = new ArrayList<>();

    public MessageRecyclerAdapter(Context context, List<Message> messageList, int imRequestCode) {
        this.mContext = context;
        this.messages = messageList;
        this.IM_REQUEST_CODE = imRequestCode;
    }

    /**
     * Returns the live list itself, so callers also see helpers added by later binds.
     */
    public ArrayList<SelectTextHelper> getSelectableTextHelperList() {
        return selectTextHelperArrayList;
    }

    @Override
    public int getItemViewType(int position) {
        if (messages.get(position).getMessageSource() == Message.MessageSource.EXTRA) {
            return MESSAGE_MIDDLE;
        } else if (messages.get(position).getMessageSource() == Message.MessageSource.PLAYER) {
            return MESSAGE_SENDER;
        }

        return MESSAGE_RECEIVER;
    }

    @NonNull
    @Override
    public MessageRecyclerAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == MESSAGE_SENDER) {
            // Layouts are looked up by resource name at runtime through ResourceUtil rather than
            // through generated R constants.
            itemView = View.inflate(mContext, ResourceUtil.getLayout(mContext, "t4f_aics_item_outcoming_message"), null);
        } else if (viewType == MESSAGE_MIDDLE) {
            itemView = View.inflate(mContext, ResourceUtil.getLayout(mContext, "t4f_aics_item_system_message"), null);
        } else {
            itemView = View.inflate(mContext, ResourceUtil.getLayout(mContext, "t4f_aics_item_incoming_message"), null);
        }
        // Inflating with a null parent drops the layout params of the XML root, so full width and
        // wrapped height are set here explicitly.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(layoutParams);
        return new MessageRecyclerAdapterViewHolder(itemView, viewType, mContext);
    }

    @SuppressLint({"NotifyDataSetChanged", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull MessageRecyclerAdapterViewHolder viewHolder, int position) {
        // The type is recomputed from the position. System rows return early after their own
        // branch, so everything below it applies only to sender and receiver rows.
        int type = getItemViewType(position);
        final Message message = messages.get(position);
        if (type == MESSAGE_MIDDLE) {
            // 中间消息类型
            final Message.MessageContentType messageContentType = message.getContentType();

            // The three known system content types share one timestamp rule. The time shows for
            // the first row, when more than five minutes (300000 ms) separate this row from the
            // previous one, or when the message is already marked shown. The decision is stored on
            // the message.
            if (messageContentType == Message.MessageContentType.FORM) {
                // 工单提交后给SDK的系统通知
                if (position == 0 || (position > 0 && message.getTimestamp() - messages.get(position - 1).getTimestamp() > 5 * 60 * 1000) || message.isTimestampShown()) {
                    if (viewHolder.messageTime != null) {
                        message.setTimestampShown(true);
                        viewHolder.messageTime.setVisibility(View.VISIBLE);
                        viewHolder.messageTime.setText(Utils.messageTimeFormat(mContext, message.getTimestamp()));
                    }
                } else {
                    if (viewHolder.messageTime != null) {
                        message.setTimestampShown(false);
                        viewHolder.messageTime.setVisibility(View.GONE);
                    }
                }
                if (viewHolder.txtSystemMessage != null) {
                    viewHolder.txtSystemMessage.setVisibility(View.VISIBLE);
                    viewHolder.txtSystemMessage.setText(ResourceUtil.getString(mContext, "t4f_aics_submit_success"));
                }
            } else if (messageContentType == Message.MessageContentType.RATING_SCORE) {
                // 评分后给SDK的系统通知
                if (position == 0 || (position > 0 && message.getTimestamp() - messages.get(position - 1).getTimestamp() > 5 * 60 * 1000) || message.isTimestampShown()) {
                    if (viewHolder.messageTime != null) {
                        message.setTimestampShown(true);
                        viewHolder.messageTime.setVisibility(View.VISIBLE);
                        viewHolder.messageTime.setText(Utils.messageTimeFormat(mContext, message.getTimestamp()));
                    }
                } else {
                    if (viewHolder.messageTime != null) {
                        message.setTimestampShown(false);
                        viewHolder.messageTime.setVisibility(View.GONE);
                    }
                }
                if (viewHolder.txtSystemMessage != null) {
                    viewHolder.txtSystemMessage.setVisibility(View.VISIBLE);
                    viewHolder.txtSystemMessage.setText(ResourceUtil.getString(mContext, "t4f_aics_evaluated"));
                }
            } else if (messageContentType == Message.MessageContentType.CLIENT_TYPE_LOG_FILE_UPLOAD) {
                // 日志上传成功后给SDK的系统通知
                if (position == 0 || (position > 0 && message.getTimestamp() - messages.get(position - 1).getTimestamp() > 5 * 60 * 1000) || message.isTimestampShown()) {
                    if (viewHolder.messageTime != null) {
                        message.setTimestampShown(true);
                        viewHolder.messageTime.setVisibility(View.VISIBLE);
                        viewHolder.messageTime.setText(Utils.messageTimeFormat(mContext, message.getTimestamp()));
                    }
                } else {
                    if (viewHolder.messageTime != null) {
                        message.setTimestampShown(false);
                        viewHolder.messageTime.setVisibility(View.GONE);
                    }
                }
                if (viewHolder.txtSystemMessage != null) {
                    viewHolder.txtSystemMessage.setVisibility(View.VISIBLE);
                    viewHolder.txtSystemMessage.setText(ResourceUtil.getString(mContext, "t4f_aics_send_success_tip"));
                }
            } else {
                // Other system content types hide the text and the timestamp, so a recycled row
                // shows no earlier message's time.
                if (viewHolder.txtSystemMessage != null) {
                    viewHolder.txtSystemMessage.setVisibility(View.GONE);
                }
                if (viewHolder.messageTime != null) {
                    viewHolder.messageTime.setVisibility(View.GONE);
                }
            }
            // Returning here skips the avatar, content, send-status and selection handling, whose
            // views the system layout does not have.
            return;
        }

        // Only receiver rows load an avatar. The customDefineParams URL wins when it is non-empty,
        // otherwise gameCSAvatar is loaded; both are cropped to a circle.
        if (ConstantUtil.customDefineParams != null && !TextUtils.isEmpty(ConstantUtil.customDefineParams.getCustomerServiceAvatarUrl())) {
            if (type == MESSAGE_RECEIVER) {
                Glide.with(mContext)
                        .load(ConstantUtil.customDefineParams.getCustomerServiceAvatarUrl())
                        .transform(new CircleCrop())
                        .into(viewHolder.avatar);
            }
        } else {
            if (type == MESSAGE_RECEIVER) {
                Glide.with(mContext)
                        .load(ConstantUtil.gameCSAvatar)
                        .transform(new CircleCrop())
                        .into(viewHolder.avatar);
            }
        }

        // getMessageContent() is dereferenced without a check, so every non-system message
        // reaching this point must carry a content object.
        String messageContent = message.getMessageContent().getContent();
        List<Message.OriginalMessageContent.Files> files = message.getMessageContent().getFiles();
        // When the message has attachments, the content text doubles as the video size label. The
        // name label always uses a fixed localized string, and without files the size stays empty.
        String fileName = ResourceUtil.getString(mContext, "t4f_aics_video_file");
        String fileSize = "";
        if (files != null && files.size() > 0) {
            fileSize = messageContent;
        }
        // Worked example: a previous row at 1,000,000 ms and this row at 1,400,000 ms differ by
        // 400,000 ms, which exceeds 300,000, so the time shows and isTimestampShown becomes true.
        // The flag itself satisfies this condition, so once set it stays set on every later bind.
        if (position == 0 ||
                (position > 0 && message.getTimestamp() - messages.get(position - 1).getTimestamp() > 5 * 60 * 1000) ||
                message.isTimestampShown()) {
            if (viewHolder.messageTime != null) {
                message.setTimestampShown(true);
                viewHolder.messageTime.setVisibility(View.VISIBLE);
                viewHolder.messageTime.setText(Utils.messageTimeFormat(mContext, message.getTimestamp()));
            }
        } else {
            if (viewHolder.messageTime != null) {
                message.setTimestampShown(false);
                viewHolder.messageTime.setVisibility(View.GONE);
            }
        }

        Message.MessageContentType contentType = message.getContentType();
        // All five text-like types render the content string as HTML in the content view and hide
        // the image and video views.
        if (contentType == Message.MessageContentType.CHAT_MESSAGE
                || contentType == Message.MessageContentType.RATING_REQUEST
                || contentType == Message.MessageContentType.FORM
                || contentType == Message.MessageContentType.FORM_REQUEST
                || contentType == Message.MessageContentType.CLIENT_APP_LOG_REQUEST) {
            if (viewHolder.content != null) {
                // 文本
                viewHolder.content.setVisibility(View.VISIBLE);
                // Newlines are turned into <br/> before the sentinel checks. A sentinel therefore
                // matches only when it is the entire content, with no line breaks.
                messageContent = messageContent.replace("\n", "<br/>");
                if (messageContent.equals("go_to_evaluate")) {
                    messageContent = "<p>" + ResourceUtil.getString(mContext, "t4f_aics_evaluate_dialog_title") + "</p>\n" + "<a href=\"aics://comment\">" + ResourceUtil.getString(mContext, "t4f_aics_go_to_evaluate") + "</a>";
                } else if (messageContent.equals("go_to_upload_client_log")) {
                    if (message.isFormCommitted()) {
                        messageContent = "<p>" + ResourceUtil.getString(mContext, "t4f_aics_upload_log_and_help_us_optimize") + "</p>\n" + "<p>" + ResourceUtil.getString(mContext, "t4f_aics_sent") + "</p>";
                    } else {
                        messageContent = "<p>" + ResourceUtil.getString(mContext, "t4f_aics_upload_log_and_help_us_optimize") + "</p>\n" + "<a href=\"aics://log_upload\">" + ResourceUtil.getString(mContext, "t4f_aics_click_to_send") + "</a>";
                    }
                }
                // Paragraph tags are flattened to line breaks before rendering, so
                // <p>a</p><p>b</p> becomes a<br/>b<br/>. The lambda resolves image sources as file
                // paths inside the app's assets and sizes each image to 22 by 22 dp.
                viewHolder.content.setHtml(messageContent.replaceAll("<p>", "").replaceAll("</p>", "<br/>"), path -> {
                    //加载assets中的drawable图像
                    Drawable drawable = null;
                    InputStream inputStream;
                    // Any exception is printed, and the lambda then returns drawable as it stood,
                    // which is null if the failure came before decoding assigned it.
                    try {
                        inputStream = mContext.getAssets().open(path);
                        drawable = Drawable.createFromStream(inputStream, null);
                        drawable.setBounds(0, 0, ViewUtil.dpToPixel(22), ViewUtil.dpToPixel(22));
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return drawable;
                });
                viewHolder.content.setOnClickATagListener((widget, spannedText, href) -> {
                    if (href != null && href.contains("aics://comment")) {
                        if (mContext instanceof IMActivity) {
                            ((IMActivity) mContext).showBottomDialog(message);
                        }
                    } else if (href != null && href.contains("aics://log_upload")) {
                        if (mContext instanceof IMActivity) {
                            ((IMActivity) mContext).uploadClientLogFile(message);
                        }
                    } else {
                        if (mContext instanceof IMActivity) {
                            handleUrl((IMActivity) mContext, href, message.getMessageId(), message.isFormCommitted());
                        }
                    }
                    return true;
                });
            }
            if (viewHolder.img != null) {
                viewHolder.img.setVisibility(View.GONE);
            }
            if (viewHolder.videoLayout != null) {
                viewHolder.videoLayout.setVisibility(View.GONE);
            }
            // RelativeLayout.addRule with LEFT_OF overwrites any earlier LEFT_OF anchor, so a
            // recycled sender row moves its status indicator beside whichever view this content
            // type shows. Receiver rows have no status container and skip this step.
            if (viewHolder.sendStatusLayout != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.sendStatusLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, ResourceUtil.getId(mContext, "t4f_aics_outcoming_message_content"));
                viewHolder.sendStatusLayout.setLayoutParams(layoutParams);
            }
        } else if (contentType == Message.MessageContentType.PIC) {
            if (viewHolder.content != null) {
                viewHolder.content.setVisibility(View.GONE);
            }
            if (viewHolder.img != null) {
                viewHolder.img.setVisibility(View.VISIBLE);
                // Only the first file is displayed. With no files the view is still made visible,
                // but Glide is not called.
                if (files != null && files.size() > 0) {
                    String imgUrl;
                    if (!TextUtils.isEmpty(files.get(0).getLocalUrl())) {
                        imgUrl = files.get(0).getLocalUrl();
                    } else {
                        // 优先本地路径，其次缩略图地址
                        imgUrl = ConstantUtil.isDomestic ? files.get(0).getThumbnailUrlCn() : files.get(0).getThumbnailUrl();
                    }
                    Glide.with(mContext).load(imgUrl).into(viewHolder.img);
                }
                // The preview receives every picture and video in the conversation, built at tap
                // time, plus this message's ID so it can find the tapped item in that list.
                viewHolder.img.setOnClickListener(v -> mContext.startActivity(new Intent(mContext, ImageAndVideoPreviewActivity.class)
                        .putParcelableArrayListExtra("aics_media_info_list", buildMediaInfo()).putExtra("aics_current_media_unique_id", message.getMessageId())));
                viewHolder.img.setCorners(20, 20, 20, 20);
            }
            if (viewHolder.videoLayout != null) {
                viewHolder.videoLayout.setVisibility(View.GONE);
            }
            if (viewHolder.sendStatusLayout != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.sendStatusLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, ResourceUtil.getId(mContext, "t4f_aics_outcoming_message_img"));
                viewHolder.sendStatusLayout.setLayoutParams(layoutParams);
            }
        } else if (contentType == Message.MessageContentType.VIDEO) {
            if (viewHolder.content != null) {
                viewHolder.content.setVisibility(View.GONE);
            }
            if (viewHolder.img != null) {
                viewHolder.img.setVisibility(View.GONE);
            }
            if (viewHolder.videoLayout != null) {
                // 视频
                viewHolder.videoLayout.setVisibility(View.VISIBLE);
                // This is the same preview launch as for pictures, so videos and pictures appear
                // together in one media list.
                viewHolder.videoLayout.setOnClickListener(v -> mContext.startActivity(new Intent(mContext, ImageAndVideoPreviewActivity.class)
                        .putParcelableArrayListExtra("aics_media_info_list", buildMediaInfo()).putExtra("aics_current_media_unique_id", message.getMessageId())));
            }
            if (viewHolder.videoName != null) {
                viewHolder.videoName.setText(fileName);
            }
            if (viewHolder.videoSize != null) {
                viewHolder.videoSize.setText(fileSize);
            }
            if (viewHolder.sendStatusLayout != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.sendStatusLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, ResourceUtil.getId(mContext, "t4f_aics_outcoming_message_video_layout"));
                viewHolder.sendStatusLayout.setLayoutParams(layoutParams);
            }
        } else if (contentType == Message.MessageContentType.PLAYER_RECHARGE_RECORD_FEEDBACK) {
            // Recharge feedback is assembled as HTML from the attached record: a bold heading, an
            // empty spacer paragraph, the formatted pay time, the order ID, the gift name with
            // currency and price, and the ship status.
            if (viewHolder.content != null) {
                viewHolder.content.setVisibility(View.VISIBLE);
                if (message.getMessageContent() != null && message.getMessageContent().getFeedRechargeRecord() != null) {
                    RechargeRecordBean.RecordsList feedRechargeRecord = message.getMessageContent().getFeedRechargeRecord();
                    String htmlContent = "<p><strong>>>> " + ResourceUtil.getString(mContext, "t4f_aics_recharge_query_purchase_feedback") + "</strong></p>" +
                            "<p>" + "</p>" +
                            "<p>" + String.format(ResourceUtil.getString(mContext, "t4f_aics_recharge_query_pay_time"), feedRechargeRecord.getRechargeTime()) + "</p>" +
                            "<p>" + feedRechargeRecord.getOrderId() + "</p>" +
                            "<p>" + feedRechargeRecord.getGiftName() + " - " + feedRechargeRecord.getCurrency() + feedRechargeRecord.getPayPrice() + "</p>" +
                            "<p>" + "<span>" + feedRechargeRecord.getShipStatus() + "</span>" + "</p>";
                    // With an empty order ID the template is rebuilt without the order line, so no
                    // empty row appears for it.
                    if (TextUtils.isEmpty(feedRechargeRecord.getOrderId())) {
                        htmlContent = "<p><strong>>>> " + ResourceUtil.getString(mContext, "t4f_aics_recharge_query_purchase_feedback") + "</strong></p>" +
                                "<p>" + "</p>" +
                                "<p>" + String.format(ResourceUtil.getString(mContext, "t4f_aics_recharge_query_pay_time"), feedRechargeRecord.getRechargeTime()) + "</p>" +
                                "<p>" + feedRechargeRecord.getGiftName() + " - " + feedRechargeRecord.getCurrency() + feedRechargeRecord.getPayPrice() + "</p>" +
                                "<p>" + "<span>" + feedRechargeRecord.getShipStatus() + "</span>" + "</p>";
                    }

                    // This uses the single-argument setHtml without an asset image getter, after
                    // the same paragraph flattening as chat text.
                    viewHolder.content.setHtml(htmlContent.replaceAll("<p>", "").replaceAll("</p>", "<br/>"));
                }
            }
            if (viewHolder.img != null) {
                viewHolder.img.setVisibility(View.GONE);
            }
            if (viewHolder.videoLayout != null) {
                viewHolder.videoLayout.setVisibility(View.GONE);
            }
            if (viewHolder.sendStatusLayout != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.sendStatusLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, ResourceUtil.getId(mContext, "t4f_aics_outcoming_message_content"));
                viewHolder.sendStatusLayout.setLayoutParams(layoutParams);
            }
        }

        // Receiver rows lack these three views, so only sender rows reach the status switch. A
        // null status hides the indicator, the same as SENT.
        if (viewHolder.sendStatusLayout != null && viewHolder.sendProgressBar != null && viewHolder.loadFailIcon != null) {
            // 发送状态
            if (message.getSendStatus() == null) {
                viewHolder.sendStatusLayout.setVisibility(View.GONE);
            } else {
                switch (message.getSendStatus()) {
                    case SENT:
                        // 发送成功
                        viewHolder.sendStatusLayout.setVisibility(View.GONE);
                        break;
                    case FAILED:
                        // 发送失败
                        showSendFailStatus(viewHolder);
                        break;
                    case SENDING:
                        // 正在发送中
                        showSendingStatus(viewHolder);
                        break;
                    default:
                        break;
                }
            }
        }
        if (viewHolder.loadFailIcon != null) {
            // Retry sets the message to SENDING first and redraws the whole list, so the spinner
            // replaces the icon at once. Pictures and videos are re-uploaded from the first file's
            // local path; other types are re-sent with handleMessageSendResult as the callback.
            // Outside an IMActivity only the status changes.
            viewHolder.loadFailIcon.setOnClickListener(v -> {
                message.setSendStatus(Message.MessageSendStatus.SENDING);
                if (mContext instanceof IMActivity) {
                    IMActivity activity = (IMActivity) mContext;
                    if (message.getContentType() == Message.MessageContentType.PIC || message.getContentType() == Message.MessageContentType.VIDEO) {
                        activity.uploadFile(message.getMessageContent().getFiles().get(0).getLocalUrl(), message);
                    } else {
                        // 重发消息
                        activity.sendMessage(message, activity::handleMessageSendResult);
                    }
                }
                notifyDataSetChanged();
            });
        }
        if (viewHolder.content != null) {
            // Each holder builds one SelectTextHelper and adds it to the shared list; later binds
            // of that holder reuse it.
            viewHolder.selectText(message);
        }
    }

    /**
     * Collects every PIC and VIDEO message in list order into MediaInfo entries keyed by message
     * ID, matching the aics_current_media_unique_id extra. Each URL prefers the first file's local
     * path, then the full-size URL, using the CN variant when isDomestic is set. A message with no
     * files still gets an entry, with an empty URL.
     */
    private ArrayList<MediaInfo> buildMediaInfo() {
        ArrayList<MediaInfo> mediaInfoList = new ArrayList<>();
        for (Message message : messages) {
            if (message.getContentType() != Message.MessageContentType.VIDEO && message.getContentType() != Message.MessageContentType.PIC) {
                continue;
            }
            String mediaUrl = "";
            List<Message.OriginalMessageContent.Files> files = message.getMessageContent().getFiles();
            if (files != null && files.size() > 0) {
                if (!TextUtils.isEmpty(files.get(0).getLocalUrl())) {
                    mediaUrl = files.get(0).getLocalUrl();
                } else {
                    mediaUrl = ConstantUtil.isDomestic ? files.get(0).getUrlCn() : files.get(0).getUrl();
                }
            }
            MediaInfo mediaInfo = new MediaInfo();
            mediaInfo.setUniqueId(message.getMessageId());
            mediaInfo.setUrl(mediaUrl);
            mediaInfo.setVideo(message.getContentType() == Message.MessageContentType.VIDEO);
            mediaInfoList.add(mediaInfo);
        }
        return mediaInfoList;
    }

    /**
     * Counts every message, system notices included.
     */
    @Override
    public int getItemCount() {
        return messages.size();
    }

    private void handleUrl(Activity activity, String url, String messageId, boolean isCommitBtn) {
        if (mContext instanceof IMActivity) {
            Utils.hideKeyboard(mContext, ((IMActivity) mContext).messageRecyclerView);
        }
        String hostAndPath = UrlParseUtil.getUrlHostAndPath(url);
        if (hostAndPath.startsWith("aics://detail")) {
            Intent intent = new Intent(activity, FAQDetailActivity.class);
            intent.putExtra("url", url);
            activity.startActivityForResult(intent, IM_REQUEST_CODE);
        } else if (hostAndPath.startsWith("aics://list")) {
            Intent intent = new Intent(activity, FAQListActivity.class);
            intent.putExtra("url", url);
            activity.startActivityForResult(intent, IM_REQUEST_CODE);
        } else if (hostAndPath.startsWith("aics://form")) {
            Intent intent = new Intent(activity, FormCreateActivity.class);
            intent.putExtra("url", url);
            // The form screen gets the message ID only when it is non-empty, plus the committed
            // flag and a marker that it was opened from the chat screen.
            if (!TextUtils.isEmpty(messageId)) {
                intent.putExtra("message_id_with_form", messageId);
            }
            intent.putExtra("form_is_committed", isCommitBtn);
            intent.putExtra("is_from_im_activity", true);
            activity.startActivityForResult(intent, IM_REQUEST_CODE);
        } else {
            Utils.openBrowser(activity, url);
        }
    }

    /**
     * Holds the views for one row. Which fields are non-null depends on the view type given at
     * construction, and the bind code checks each one before use.
     */
    public class MessageRecyclerAdapterViewHolder extends RecyclerView.ViewHolder {
        private final Context mContext;
        public ImageView avatar;
        public HtmlTextView content;
        public TextView messageTime;
        public TextView txtSystemMessage;
        public RoundedImageView img;
        public LinearLayout videoLayout;
        public TextView videoName;
        public TextView videoSize;
        public FrameLayout sendStatusLayout;
        public ProgressBar sendProgressBar;
        public ImageView loadFailIcon;
        public ProgressBar uploadProgressBar;
        /**
         * Created on the first selectText call and kept for the holder's lifetime;
         * currentSelectedText holds the latest selection for the copy action.
         */
        private SelectTextHelper mSelectableTextHelper;
        private String currentSelectedText;

        /**
         * IDs are resolved by resource name. System rows fill only the notice text and the
         * timestamp; receiver rows have no send-status, retry or upload-progress views, so those
         * fields stay null.
         */
        public MessageRecyclerAdapterViewHolder(View itemView, int type, Context context) {
            super(itemView);
            mContext = context;
            if (type == MESSAGE_SENDER) {
                avatar = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_avatar"));
                messageTime = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_time"));
                content = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_content"));
                img = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_img"));
                videoLayout = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_video_layout"));
                videoName = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_video_name"));
                videoSize = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_video_size"));
                loadFailIcon = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_send_fail"));
                uploadProgressBar = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_img_send_progress"));
                sendStatusLayout = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_send_status_container"));
                sendProgressBar = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_outcoming_message_send_progress"));
            } else if (type == MESSAGE_MIDDLE) {
                txtSystemMessage = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_system_message_textview"));
                messageTime = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_system_message_timestamp"));
            } else {
                avatar = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_incoming_message_avatar"));
                messageTime = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_incoming_message_time"));
                content = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_incoming_message_content"));
                img = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_incoming_message_img"));
                videoLayout = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_incoming_message_video_layout"));
                videoName = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_incoming_message_video_name"));
                videoSize = itemView.findViewById(ResourceUtil.getId(context, "t4f_aics_incoming_message_video_size"));
            }
        }

        public void selectText(final Message currentMessage) {
            // A rebind clears the last message's selection and only sets the listener anew.
            final boolean rebind = mSelectableTextHelper != null;
            if (rebind) {
                mSelectableTextHelper.reset();
            }
            // A new helper is built only on first bind. Its Copy item copies currentSelectedText,
            // which onTextSelected keeps up to date, and then clears the selection.
            mSelectableTextHelper = rebind ? mSelectableTextHelper : new SelectTextHelper.Builder(content)
                    .setCursorHandleColor(Color.parseColor("#39A6FF"))
                    .setCursorHandleSizeInDp(22)
                    .setSelectedColor(Color.parseColor("#4D39A6FF"))
                    .setSelectAll(true)
                    .setScrollShow(true)
                    .setSelectedAllNoPop(false)
                    .setMagnifierShow(true)
                    .setSelectTextLength(2)
                    .setPopDelay(100)
                    .addItem(ResourceUtil.getString(mContext, "t4f_aics_text_selection_option_copy"), () -> {
                        Utils.copy2Clipboard(mContext, currentSelectedText);
                        if (mSelectableTextHelper != null) {
                            mSelectableTextHelper.reset();
                        }
                    })
                    .setPopSpanCount(5)
                    .setPopStyle(ResourceUtil.getResourceId(mContext, "drawable", "t4f_aics_text_select_pop_shape"), ResourceUtil.getResourceId(mContext, "mipmap", "t4f_aics_text_select_pop_arrow"))
                    .build();
            // Only a newly built helper is added to the shared list, so each holder appears there
            // once. The listener is replaced on every bind, so onClickUrl acts on the message
            // bound last.
            if (mSelectableTextHelper != null) {
                if (!rebind) {
                    selectTextHelperArrayList.add(mSelectableTextHelper);
                }
                mSelectableTextHelper.setSelectListener(new SelectTextHelper.OnSelectListenerImpl() {
                    @Override
                    public void onTextSelected(CharSequence content) {
                        currentSelectedText = content.toString();
                    }

                    // Routing here is the same as in the link-tap handler in onBindViewHolder, but
                    // it serves links tapped through the selection helper.
                    @Override
                    public void onClickUrl(String url) {
                        if (url != null && url.contains("aics://comment")) {
                            if (mContext instanceof IMActivity) {
                                ((IMActivity) mContext).showBottomDialog(currentMessage);
                            }
                        } else if (url != null && url.contains("aics://log_upload")) {
                            if (mContext instanceof IMActivity) {
                                ((IMActivity) mContext).uploadClientLogFile(currentMessage);
                            }
                        } else {
                            if (mContext instanceof IMActivity) {
                                handleUrl((IMActivity) mContext, url, currentMessage.getMessageId(), currentMessage.isFormCommitted());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A null argument keeps the current list but still refreshes the whole view.
     */
    public void setData(List<Message> data) {
        if (data != null) {
            this.messages = data;
        }
        notifyDataSetChanged();
    }

    /**
     * Inserting at index 0 from the end keeps the history in its own order: for history [A, B, C]
     * the loop inserts C, then B, then A, giving [A, B, C, old rows]. The scroll then targets
     * position historyData.size() + 1, the second old row, at the given offset plus 28 pixels.
     */
    public void addHistoryData(List<Message> historyData, int currentScrollOffset) {
        for (int i = 0; i < historyData.size(); i++) {
            messages.add(0, historyData.get(historyData.size() - i - 1));
        }
        notifyDataSetChanged();
        // mContext must be an IMActivity here, because this cast throws otherwise; the other call
        // sites guard with instanceof.
        LinearLayoutManager layoutManager = (LinearLayoutManager) ((IMActivity) mContext).messageRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(historyData.size() + 1, currentScrollOffset + 28);
        }
    }

    /**
     * Shows the container with only the spinner visible. The caller has already checked that all
     * three views are non-null.
     */
    private void showSendingStatus(MessageRecyclerAdapterViewHolder viewHolder) {
        viewHolder.sendStatusLayout.setVisibility(View.VISIBLE);
        viewHolder.sendProgressBar.setVisibility(View.VISIBLE);
        viewHolder.loadFailIcon.setVisibility(View.GONE);
    }

    /**
     * Shows the container with only the retry icon visible; the icon's click listener is set in
     * onBindViewHolder.
     */
    private void showSendFailStatus(MessageRecyclerAdapterViewHolder viewHolder) {
        viewHolder.sendStatusLayout.setVisibility(View.VISIBLE);
        viewHolder.sendProgressBar.setVisibility(View.GONE);
        viewHolder.loadFailIcon.setVisibility(View.VISIBLE);
    }
}
