/*
 * Builds an on-screen picker for logging in, binding or switching accounts, added as an overlay on
 * the activity window's decor view, and reports the user's choice through an
 * OnFinish<LoginPlatform> callback. selectLoginPlatformByNames turns platform names into styled
 * LoginPlatform entries and passes them to selectLoginPlatform. That method inflates the dialog,
 * fills one row per platform through apply, which delegates to applyK1D2 or applyP2 by game id,
 * and wires each row's click. Choosing Email opens a second overlay for requesting and verifying a
 * code, and it drives a Timer countdown held in the shared count and timer fields.
 * dismissLoginPlatforms removes both overlays and cancels that countdown.
 */
package com.prirarel.channel.global.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.t4f.channel.global.R;
import com.t4f.sdk.core.OnFinish;
import com.t4f.utils.Utils;
import com.prirarel.channel.global.Debug;
import com.prirarel.channel.global.GlobalSDK;
import com.prirarel.channel.global.auth.SelectOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The countdown state lives in instance fields, so cancelling through removeCountDownTimer only
 * affects a Timer started by this same instance, whether from the back buttons,
 * dismissLoginPlatforms or a restarted countdown.
 */
public final class LoginSelection {

	/**
	 * Seconds still to show on the get-code button. It is read and changed only inside
	 * runOnUiThread blocks, goes down by one per tick, and returns to TIMER_TOTAL_TIME when it
	 * reaches 0 or a new countdown starts.
	 */
	private int count = TIMER_TOTAL_TIME;
	/**
	 * With a 1000 ms period the button shows 60, 59 … 1 on the first 60 ticks. The 61st tick,
	 * about 60 s after the start, finds count 0 and restores the button.
	 */
	private static final int TIMER_TOTAL_TIME = 60;
	/**
	 * Null whenever no countdown is running. It is set by startGetCodeCountDown and cleared by
	 * removeCountDownTimer or by the tick that reaches 0.
	 */
	private Timer timer;

	//新增平台使用，只需要添加平台名字
	public boolean selectLoginPlatformByNames(final Activity activity ,final  String[] names , final  GlobalSDK globalSDK , final SelectOption option , final OnFinish<LoginPlatform> finish) {
		// There is no activity yet, so null is passed as the context when code 2005 is reported.
		if (activity == null) {
			Debug.D("Fail select login platforms while activity invalid.");
			Utils.notifyFinishTryInUiThread(null, 2005, "Activity invalid.", null, finish);
			return false;
		}
		if(names == null || names.length <= 0){
			Debug.D("Fail select login platforms while platform size empty.");
			Utils.notifyFinishTryInUiThread(activity, 2005, "Platform size empty.", null, finish);
			return false;
		}
		Debug.D("Prepare select login platforms.");
		// All rows share one corner radius, but each branch builds its own GradientDrawable, so
		// the color of one platform's background never leaks into another's.
		final float radiusBg = activity.getResources().getDimension(R.dimen.loginSelectItemBgRadius);
		final List<LoginPlatform> platforms = new ArrayList<LoginPlatform>();
		final Resources res = activity.getResources();
		// With no option the empty id fails every "k1d2" comparison below, so the default colors
		// and icons are used.
		final String gameId = (option!=null)?option.getGameId():"";
		// Names match case-insensitively and in input order. Null or unrecognized names are
		// skipped, and a repeated name adds a repeated row. Example: {"google", "Foo", null}
		// yields one GooglePlusV3 entry.
		for (final String name : names) {
			if(name == null){ continue; }

			// The k1d2 variant uses a white background and also sets a bind icon, which applyK1D2
			// shows instead of the normal icon once the account is bound.
			if (name.equalsIgnoreCase("Facebook")) {
				final GradientDrawable bgFB = new GradientDrawable();
				bgFB.setCornerRadius(radiusBg);
                if (gameId.equalsIgnoreCase("k1d2")) {
                    bgFB.setColor(Color.parseColor("#ffffff"));
                    platforms.add(new LoginPlatform("Facebook").setName(activity.getString(R.string.facebook)).setIcon(res != null ? res.getDrawable(R.drawable.tgs_k1d2_icon_facebook) : null).setIconBind(res != null ? res.getDrawable(R.drawable.tgs_k1d2_icon_facebook_bind) : null).setBackground(bgFB));
                } else {
                    bgFB.setColor(Color.parseColor("#4680c6"));
                    platforms.add(new LoginPlatform("Facebook").setName(activity.getString(R.string.facebook)).setIcon(res != null ? res.getDrawable(R.drawable.tgs_icon_facebook) : null).setBackground(bgFB));
                }
			}else if (name.equalsIgnoreCase("GooglePlusV3") || name.equalsIgnoreCase("google")){
				final GradientDrawable bgGP = new GradientDrawable();
				bgGP.setCornerRadius(radiusBg);
                if (gameId.equalsIgnoreCase("k1d2")) {
                    bgGP.setColor(Color.parseColor("#ffffff"));
                    platforms.add(new LoginPlatform("GooglePlusV3").setName(activity.getString(R.string.googlePlay)).setIcon(res != null ? res.getDrawable(R.drawable.tgs_k1d2_icon_google) : null).setIconBind(res != null ? res.getDrawable(R.drawable.tgs_k1d2_icon_google_bind) : null).setBackground(bgGP));

                } else {
                    bgGP.setColor(Color.parseColor("#4680c6"));
                    platforms.add(new LoginPlatform("GooglePlusV3").setName(activity.getString(R.string.googlePlay)).setIcon(res != null ? res.getDrawable(R.drawable.tgs_icon_googleplay) : null).setBackground(bgGP));
                }
            }else if(name.equalsIgnoreCase("GooglePlayGames")){
				final GradientDrawable bgGG = new GradientDrawable();
				bgGG.setCornerRadius(radiusBg);
				bgGG.setColor(Color.parseColor("#45d588"));
				platforms.add(new LoginPlatform("GooglePlayGames").setName(activity.getString(R.string.googlePlayGames)).setIcon(res != null ? res.getDrawable(R.drawable.tgs_icon_google_play_game) : null).setBackground(bgGG));
			}else if (name.equalsIgnoreCase("Anonymous")) {
				final GradientDrawable bgAnonymous = new GradientDrawable();
				bgAnonymous.setCornerRadius(radiusBg);
				if (gameId.equalsIgnoreCase("k1d2")) {
					bgAnonymous.setColor(Color.parseColor("#ffffff"));
					// Anonymous gets no icon, so both row fillers zero the icon width and hide it,
					// leaving only the name.
					platforms.add(new LoginPlatform("Anonymous").setName(activity.getString(R.string.anonymous)).setIcon(null).setBackground(bgAnonymous));
				} else {
					bgAnonymous.setColor(Color.parseColor("#178da6"));
					platforms.add(new LoginPlatform("Anonymous").setName(activity.getString(R.string.anonymous)).setIcon(null).setBackground(bgAnonymous));
				}
			}else if(name.equalsIgnoreCase("VK")){
				final GradientDrawable bgVkontakte= new GradientDrawable();
				bgVkontakte.setCornerRadius(radiusBg);
				if (gameId.equalsIgnoreCase("k1d2")) {
					bgVkontakte.setColor(Color.parseColor("#ffffff"));
					platforms.add(new LoginPlatform("VK").setName(activity.getString(R.string.vk)).setIcon(res.getDrawable(R.drawable.tgs_k1d2_icon_vk)).setIconBind(res.getDrawable(R.drawable.tgs_k1d2_icon_vk_bind)).setBackground(bgVkontakte));
				} else {
					bgVkontakte.setColor(Color.parseColor("#0077FF"));
					platforms.add(new LoginPlatform("VK").setName(activity.getString(R.string.vk)).setIcon(res.getDrawable(R.drawable.tgs_icon_vk)).setBackground(bgVkontakte));
				}
			}else if(name.equalsIgnoreCase("HuaweiHms")){
				final GradientDrawable bgHuawei= new GradientDrawable();
				bgHuawei.setCornerRadius(radiusBg);
				bgHuawei.setColor(Color.parseColor("#CE0E2D"));
				platforms.add(new LoginPlatform("HuaweiHms").setName(activity.getString(R.string.HuaweiHms)).setIcon(res.getDrawable(R.drawable.tgs_icon_huawei)).setBackground(bgHuawei));
			}
			else if(name.equalsIgnoreCase("FunTap")){
				final GradientDrawable bgFuntap= new GradientDrawable();
				bgFuntap.setCornerRadius(radiusBg);
				bgFuntap.setColor(Color.parseColor("#F24207"));
				platforms.add(new LoginPlatform("FunTap").setName(activity.getString(R.string.FunTap)).setIcon(res.getDrawable(R.drawable.tgs_icon_funtap)).setBackground(bgFuntap));
			}else if(name.equalsIgnoreCase("Line")){
				final GradientDrawable bgLine= new GradientDrawable();
				bgLine.setCornerRadius(radiusBg);
				if (gameId.equalsIgnoreCase("k1d2")) {
					bgLine.setColor(Color.parseColor("#ffffff"));
					platforms.add(new LoginPlatform("Line").setName(activity.getString(R.string.line)).setIcon(res.getDrawable(R.drawable.tgs_k1d2_icon_line)).setIconBind(res.getDrawable(R.drawable.tgs_k1d2_icon_line_bind)).setBackground(bgLine));
				} else {
					bgLine.setColor(Color.parseColor("#178da6"));
					platforms.add(new LoginPlatform("Line").setName(activity.getString(R.string.line)).setIcon(res.getDrawable(R.drawable.tgs_icon_line)).setBackground(bgLine));
				}
			}else if(name.equalsIgnoreCase("Twitter")) {
				final GradientDrawable bgTwitter = new GradientDrawable();
				bgTwitter.setCornerRadius(radiusBg);
				if (gameId.equalsIgnoreCase("k1d2")) {
					bgTwitter.setColor(Color.parseColor("#ffffff"));
					platforms.add(new LoginPlatform("Twitter").setName(activity.getString(R.string.twitter)).setIcon(res.getDrawable(R.drawable.tgs_k1d2_icon_twitter)).setIconBind(res.getDrawable(R.drawable.tgs_k1d2_icon_twitter_bind)).setBackground(bgTwitter));
				} else {
					bgTwitter.setColor(Color.parseColor("#178da6"));
					platforms.add(new LoginPlatform("Twitter").setName(activity.getString(R.string.twitter)).setIcon(res.getDrawable(R.drawable.tgs_icon_twitter)).setBackground(bgTwitter));
				}
			}else if (name.equalsIgnoreCase("Email")) {
				final GradientDrawable bgEmail = new GradientDrawable();
				bgEmail.setCornerRadius(radiusBg);
				if (gameId.equalsIgnoreCase("k1d2")) {
					bgEmail.setColor(Color.parseColor("#ffffff"));
					platforms.add(new LoginPlatform("Email").setName(activity.getString(R.string.email)).setIcon(res.getDrawable(R.drawable.tgs_k1d2_icon_email)).setIconBind(res.getDrawable(R.drawable.tgs_k1d2_icon_email_bind)).setBackground(bgEmail));
				} else {
					bgEmail.setColor(Color.parseColor("#178da6"));
					platforms.add(new LoginPlatform("Email").setName(activity.getString(R.string.email)).setIcon(res.getDrawable(R.drawable.tgs_icon_email)).setBackground(bgEmail));
				}
			}
		}
		// Reached when every name was null or unrecognized.
		if(platforms.isEmpty()){
			Debug.D("Fail select login platforms while platform supported is NONE.");
			Utils.notifyFinishTryInUiThread(activity, 2005, "Platform supported is NONE.", null, finish);
			return false;
		}
		return this.selectLoginPlatform(activity, platforms, globalSDK, option, finish);
	}

	/**
	 * Returns true when the work is reposted to the UI thread, when the single platform is
	 * reported directly, or when the overlay is attached. Returns false for a null activity, a
	 * layout without a ViewGroup container, or a window without a decor ViewGroup. Row selections
	 * reach finish with code 2000 and the chosen LoginPlatform.
	 */
	public boolean selectLoginPlatform(final Activity activity , final List<LoginPlatform> platforms , final GlobalSDK globalSDK, final SelectOption option , final OnFinish<LoginPlatform> finish) {
		final String gameId = (option!=null)?option.getGameId():"";
		if (activity == null) {
			Debug.D("Fail show global login select platforms while activity invalid.");
			Utils.notifyFinishTryInUiThread(null, 2005, "Activity invalid.", null, finish);
			return false;
		}
		// Called from another thread, it reposts itself and returns true at once, so the caller
		// never learns whether the reposted call fails.
		if (Utils.isUiThread() == false) {
			Debug.D("To show global login select platforms with run on ui tread while call from sub thread.");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectLoginPlatform(activity, platforms, globalSDK, option, finish);
				}
			});
			return true;
		}
		final boolean isSwitchAccount = (option!=null) && option.isSwitchAccount();
		final boolean isBind = (option!=null) && option.isBind();
		// Outside bind mode a one-item list skips the UI entirely and reports that item as
		// selected. In bind mode even one platform gets the dialog.
		if((isBind == false) && (platforms != null) && (platforms.size() == 1)){
			final LoginPlatform onePlatform = platforms.get(0);
			Debug.D("To use only one global platforms to ui while platforms count 1.platform=" + (onePlatform!=null?onePlatform.getPlatform():null));
			Utils.notifyFinishTryInUiThread(activity, 2000, "Only one platform.", onePlatform, finish);
			return true;
		}
		final LayoutInflater inflater = LayoutInflater.from(activity);
		// The layout is inflated without a parent. Its final size comes from the MATCH_PARENT
		// FrameLayout params used when it is added to the decor view.
		final View vContent = inflater.inflate( (gameId.equalsIgnoreCase("k1d2") ? R.layout.tgs_login_dialog_k1d2 : R.layout.tgs_login_dialog) , null);
		// Rows are added to this container, so without it there is nowhere to put them and code
		// 2001 is reported.
		final View vContainer = (vContent!=null)?vContent.findViewById(R.id.loginDialogContainer):null;
		final ViewGroup vgContainer = (vContainer instanceof ViewGroup)?(ViewGroup)vContainer:null;
		if (vgContainer == null) {
			Debug.D("Fail set global platforms to ui while container view invalid.view=" + vContainer);
			Utils.notifyFinishTryInUiThread(activity, 2001, "Container view invalid.", null, finish);
			return false;
		}
		
		final View vTitle = vContent.findViewById(R.id.login_dialog_titleTV);
		if (vTitle instanceof TextView) {
			// Switch-account wins over bind, and bind wins over plain login, when both flags are
			// set.
			if (isSwitchAccount) {
				((TextView)vTitle).setText(R.string.tgs_switch_account);
			}else if(isBind){
				((TextView)vTitle).setText(R.string.bind);
			}else{
				((TextView)vTitle).setText(R.string.login);
			}
		}
		
		final View vClose = vContent.findViewById(R.id.login_dialog_closeIV);
		if (vClose != null) { //初始化关闭按钮
			// If the option states close-enable explicitly, that decides. Otherwise the button
			// shows only in bind or switch-account mode. Example: option null gives INVISIBLE,
			// which keeps the button's space in the layout.
			vClose.setVisibility((option!=null)?( option.hasCloseEnable() ? (option.isCloseEnable() ? View.VISIBLE:View.INVISIBLE) : ((isBind||isSwitchAccount) ? View.VISIBLE : View.INVISIBLE) ) : ((isBind||isSwitchAccount) ? View.VISIBLE : View.INVISIBLE) );
			vClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Both branches take down the overlays and cancel any countdown before code
					// 2003 goes to finish, so the callback runs with the picker already gone.
					if (isBind) {
						Debug.D("Dismiss auth dialog while close pressed." + isBind);
						dismissLoginPlatforms(activity);
						Utils.notifyFinishTryInUiThread(activity, 2003, "Close pressed.", null, finish);
					}else {
						Debug.D("Dismiss auth dialog while close pressed." + isBind);
						dismissLoginPlatforms(activity);
						Utils.notifyFinishTryInUiThread(activity, 2003, "Close pressed.", null, finish);
					}
					
				}
			});
		}
		
		// Clears any children the layout put in the container so that only generated rows remain.
		vgContainer.removeAllViews();
		// A null list gives -1, so the loop body never runs and an empty picker is shown.
		final int sizePlatforms = (platforms!=null)?platforms.size():-1;
		for (int i=0; i<sizePlatforms; i++) {
			int layoutPlatform = R.layout.tgs_item_login;
			if(gameId.equalsIgnoreCase("k1d2")){
				layoutPlatform = R.layout.tgs_item_login_k1d2;
			}
			final View vItem = inflater.inflate(layoutPlatform, null);
			if (vItem == null) {
				continue;
			}
			final LoginPlatform platform = platforms.get(i);
			final String type = (platform!=null)?platform.getPlatform():null;
			if(type == null || type.length() <= 0){
				Debug.D("Skip show login selection ui while platform type invalid."+type +" "+ (platform!=null));
				continue;
			}
			// Other rows are still shown and can be clicked in bind mode unless the platform is
			// already bound.
			if (isBind && "Anonymous".equalsIgnoreCase(type)) {//游客账号在绑定的时候不显示绑定按钮和图标
				Debug.D("Skip show ANONYMOUS login selection ui while bind.");
				continue;
			}



			// lineShow is true for every index except the last one in the list, even if that last
			// entry is later skipped. apply only rejects a null platform or row.
			if (apply(platform, vItem, (i!=(sizePlatforms-1)), option) == false) {
				continue;
			}
			Debug.D("Apply login item.-1 "+0);
			final LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			vgContainer.addView(vItem, paramsItem);
			final String platformName = (platform!=null)?platform.getPlatform():null;
			// Already-bound rows stay visible in bind mode but get no click listener, so tapping
			// them does nothing.
			if (isBind && (option!=null) && (platformName!=null) && option.isPlatformBind(platformName)) {
				Debug.D("Not set bind item click while already bind."+platformName);
				continue;
			}
			// Keeps the picker root under another name because the email branch below declares its
			// own vContent. Both email back buttons use this to show the picker again.
			final View vLoginContent = vContent;
			vItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					try {
						// The scale pulse runs alongside the rest of the handler and does not
						// delay the callback.
						ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.5f, 1f).setDuration(200).start();
						// Any type other than Email is reported immediately. Outside bind mode the
						// overlay stays on screen; only bind mode dismisses it here.
						if(!platform.getPlatform().equalsIgnoreCase("Email")){
							Utils.notifyFinishTryInUiThread(activity, 2000, "Selected.", platform,
									finish);
							if (isBind) {
								Debug.D("Auto close platform select dialog while bind item click."+platformName);
								dismissLoginPlatforms(activity);
							}
							return;
						}
						// The email screen is a second full-window overlay placed over the picker,
						// which is then hidden rather than removed.
						final int email_login_layout = gameId.equalsIgnoreCase("k1d2") ? R.layout.tgs_email_login_dialog_k1d2 : R.layout.tgs_email_login_dialog;
						final View vContent = LayoutInflater.from(activity).inflate(email_login_layout , null);
						final Window window = activity.getWindow();
						final View windowDecorView = (window!=null)?window.getDecorView():null;
						final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						params.gravity = Gravity.CENTER;
						if(windowDecorView instanceof  ViewGroup ){
							((ViewGroup)windowDecorView).addView(vContent, params);
						}
						// Back from the email screen cancels the countdown, detaches this overlay
						// and shows the picker again.
						final View vBack = vContent.findViewById(R.id.email_login_dialog_close_back);
						vBack.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v1) {
                                removeCountDownTimer();

								if (windowDecorView instanceof  ViewGroup ){
									((ViewGroup)windowDecorView).removeView(vContent);
								}
								vLoginContent.setVisibility(View.VISIBLE);
							}
						});
						final View vtitle = vContent.findViewById(R.id.email_login_dialog_titleTV);
						if (vtitle instanceof TextView) {
							// Uses the same title order as the picker: switch-account, then bind,
							// then login.
							if (isSwitchAccount) {
								((TextView)vtitle).setText(R.string.tgs_switch_account);
							}else if(isBind){
								((TextView)vtitle).setText(R.string.bind);
							}else{
								((TextView)vtitle).setText(R.string.login);
							}
						}
						final EditText emailAddrEt = vContent.findViewById(R.id.t4f_email_et);
						final EditText emailLoginCodeEt = vContent.findViewById(R.id.t4f_email_code_et);

						final Button getEmailCodeBtn = vContent.findViewById(R.id.t4f_get_email_code_btn);

						// Case-sensitive substring checks on the string form of the current
						// locale. Example: "zh_CN" matches through "zh", and the get-code button
						// text drops to 10sp.
						if (globalSDK != null && globalSDK.getCurrentLocal() != null && (globalSDK.getCurrentLocal().toString().contains("en")
								|| globalSDK.getCurrentLocal().toString().contains("cn") || globalSDK.getCurrentLocal().toString().contains("zh")
								|| globalSDK.getCurrentLocal().toString().contains("th") || globalSDK.getCurrentLocal().toString().contains("vi")
								|| globalSDK.getCurrentLocal().toString().contains("ja") || globalSDK.getCurrentLocal().toString().contains("ko")
								|| globalSDK.getCurrentLocal().toString().contains("ar") || globalSDK.getCurrentLocal().toString().contains("it")
								|| globalSDK.getCurrentLocal().toString().contains("nl"))) {
							getEmailCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
						}

						getEmailCodeBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.5f, 1f).setDuration(200).start();
								final String emailStr = emailAddrEt.getText().toString().trim();
								// An empty address is ignored without feedback, and the button
								// stays enabled.
								if(TextUtils.isEmpty(emailStr)){
									return;
								}

								// Stays disabled until the listener reports a result, so repeated
								// taps cannot send overlapping requests.
								getEmailCodeBtn.setEnabled(false);

								// The listener is registered on the singleton before the request
								// goes out through finish below, so a reply can never arrive
								// before anyone is listening. It unregisters itself after its
								// first result.
								GlobalSDK.getInstance().setGetCodeListener( (isSuccess, errorCode, msg) -> {
									Debug.D("get code listener isSuccess: " + isSuccess + ", errorCode: " + errorCode + ", message: " + msg);
									// The result may come from any thread, so the Toast and button
									// changes are moved to the UI thread.
									activity.runOnUiThread(()->{
										if (isSuccess) {
											Toast.makeText(activity, activity.getString(R.string.tgs_get_code_success), Toast.LENGTH_SHORT).show();
											startGetCodeCountDown(activity, getEmailCodeBtn, gameId);
										}else{
											// The failure message embeds the numeric error code,
											// and the button is re-enabled without a countdown.
											String format  = String.format(activity.getString(R.string.tgs_get_code_fail),String.valueOf(errorCode));
											Toast.makeText(activity, format, Toast.LENGTH_SHORT).show();
											resetGetCodeButtonStyle(activity, getEmailCodeBtn, gameId);
										}
										GlobalSDK.getInstance().setGetCodeListener(null);
									});

								});

								// The code request travels through the same finish callback as a
								// selection and is told apart by the "GetEmailCode" action. The
								// same LoginPlatform object is changed in place, so later taps
								// overwrite its action and address.
								platform.setAction("GetEmailCode");
								platform.setEmailAddress(emailStr);
								Utils.notifyFinishTryInUiThread(activity, 2000, "Selected.", platform,
										finish);
							}
						});
						final Button emailLoginBtn = vContent.findViewById(R.id.t4f_email_login_btn);
						// German and Polish locales get an 11sp login button, using the same
						// substring test as above.
						if (globalSDK != null && globalSDK.getCurrentLocal() != null && (globalSDK.getCurrentLocal().toString().contains("de")
								|| globalSDK.getCurrentLocal().toString().contains("pl"))) {
							emailLoginBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
						}
						emailLoginBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.5f, 1f).setDuration(200).start();
								String emailStr = emailAddrEt.getText().toString().trim();
								String emailCodeStr = emailLoginCodeEt.getText().toString().trim();

								// Both the address and the code are required; otherwise the tap is
								// ignored.
								if(TextUtils.isEmpty(emailStr) || TextUtils.isEmpty(emailCodeStr)){
									return;
								}
								// Marks the shared platform for verification. The email overlay
								// remains until something calls dismissLoginPlatforms, which
								// removes it by its root id.
								platform.setAction("VerifyEmailCode");
								platform.setEmailAddress(emailStr);
								platform.setEmailCode(emailCodeStr);
								Utils.notifyFinishTryInUiThread(activity, 2000, "Selected.", platform,
										finish);
							}
						});


						final View vBackToMainBtn = vContent.findViewById(R.id.t4f_back_to_login_page);
						vBackToMainBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v1) {
								ObjectAnimator.ofFloat(v1, "scaleX", 1f, 0.5f, 1f).setDuration(200).start();
                                removeCountDownTimer();
								if (windowDecorView instanceof  ViewGroup ){
									((ViewGroup)windowDecorView).removeView(vContent);
								}
								vLoginContent.setVisibility(View.VISIBLE);
							}
						});
                        // The picker is hidden rather than detached, so its rows and listeners
                        // survive for the back buttons to reveal.
                        vLoginContent.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {

					}
				}
			});
		}

		Debug.D("Show global login select platforms." + activity);
		// The "backgroundColor" custom parameter tints the whole overlay. A missing, empty or
		// invalid value, or no SDK, falls back to transparent.
		vContent.setBackgroundColor( (globalSDK!=null) ? parseColor(globalSDK.getCustomParams(activity, "backgroundColor"), Color.TRANSPARENT) : Color.TRANSPARENT);
		final String interruptClick = (globalSDK!=null)?globalSDK.getCustomParams(activity, "interruptOutsideClick"):null;
		// A non-empty "interruptOutsideClick" makes the root clickable only if it equals "true",
		// ignoring case; "yes" gives false. Without the parameter the root is clickable only in
		// bind mode. A clickable root consumes touches that would reach views beneath it.
		vContent.setClickable( (interruptClick != null && interruptClick.length()>0) ? interruptClick.equalsIgnoreCase("true") : isBind);//（false不拦截外部点击事件）
		final Window window = activity.getWindow();
		final View windowDecorView = (window!=null)?window.getDecorView():null;
		if (windowDecorView != null && windowDecorView instanceof  ViewGroup ) {
			// Removes a picker left from an earlier call so pickers do not stack. An email overlay
			// from that earlier call is not removed here.
			if (removeViewFromParent(R.id.login_dialog_rootFL, windowDecorView)) {
				Debug.D("Removed current login select platforms while start new select.");
			}
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			((ViewGroup)windowDecorView).addView(vContent, params);
			Debug.D("Finish show global login activity select platforms. width=" + vContent.getWidth() + " height=" + vContent.getHeight() + " "+ activity);
			return true;
		}
		// Without a decor ViewGroup nothing is shown and finish is never called.
		return false;
	}

    /**
     * 等待时间倒计时
     * */
	private void startGetCodeCountDown(final Activity activity, final Button getCodeBtn, final String gameId) {
		// The Timer fires immediately and then every 1000 ms on its own background thread. Each
		// tick is reposted to the UI thread, so count, timer and the button are only touched
		// there.
		try {
			activity.runOnUiThread(() -> {
				getCodeBtn.setEnabled(false);
				// The count is reset on every start, so a new countdown always begins at 60 even
				// if an earlier one was cut short, and an earlier timer still running is cancelled.
				count = TIMER_TOTAL_TIME;
				removeCountDownTimer();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							activity.runOnUiThread(() -> {
								try {
									// Count 0 is first seen on the 61st tick. The timer is
									// cancelled and cleared, count is refilled for the next use,
									// and the button is restored.
									if (count == 0) {
										if (timer != null) {
											timer.cancel();
											timer = null;
										}
										count = TIMER_TOTAL_TIME;
										resetGetCodeButtonStyle(activity, getCodeBtn, gameId);
									} else {
										// The value is shown before it is decremented, so the
										// first tick shows 60 and the last visible number is 1.
										getCodeBtn.setText(String.format(activity.getString(R.string.get_code_after_seconds), count));
										count--;
									}
								} catch (Exception e) {

								}
							});
						} catch (Exception e) {
						}
					}
				}, 0, 1000);
			});
		}catch (Exception e){
		}
	}

	private void resetGetCodeButtonStyle(final Activity activity, final Button getCodeBtn, final String gameId){
		// Works through runOnUiThread, so both the get-code listener and the countdown tick can
		// call it.
		try{
		activity.runOnUiThread(()->{
			getCodeBtn.setEnabled(true);
			getCodeBtn.setText(activity.getString(R.string.get_code));
		});
		}catch(Exception e){}
	}

    //************************************************************************************//
	private int parseColor(final String value, final int defVal) {
		// Null, empty or unparseable strings return defVal. Color.parseColor accepts #RRGGBB,
		// #AARRGGBB and some named colors, and throws on anything else.
		int color = defVal;
		try {
			if (value != null && value.length() > 0) {
				color = Color.parseColor(value);
			}
		} catch (Exception e) {
			Debug.D("Exception login selection parse color.e=" + e + " color=" + value);
		}
		return color;
	}

	//************************************************************************************//
	public final boolean dismissLoginPlatforms(final Activity activity) {
		// Off the UI thread it reposts itself and returns true at once. On the UI thread it
		// cancels the countdown and removes both the picker and the email overlay by their root
		// ids.
		if (activity == null) {
			Debug.D("Fail dismiss global login select platforms while activity invalid.");
			return false;
		}
		if (Utils.isUiThread() == false) {
			Debug.D("To run on ui thread for dismissing global login select platforms.");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoginPlatforms(activity);
				}
			});
			return true;
		}

		final Window window = (activity!=null)?activity.getWindow():null;
		if (window != null) {
			removeCountDownTimer();
			// Each id is looked up once, so only the first match of each is removed per call.
			removeViewFromParent(R.id.login_dialog_rootFL, window.getDecorView());
			removeViewFromParent(R.id.email_login_dialog_rootFL, window.getDecorView());
			Debug.D("Dismiss global login select platforms.");
			return true;
		}
		return false;
	}
	
	/**
	 * Finds the first view with the id anywhere under the decor view, but detaches it through the
	 * decor view itself. That takes effect when the found root is a direct child of the decor, as
	 * the overlays added by this class are. Returns true whenever the found view has a ViewGroup
	 * parent.
	 */
	private boolean removeViewFromParent(final int parentViewID , final View parentDecorView){
		final View vRoot = (parentDecorView!=null)?parentDecorView.findViewById(parentViewID):null;
		final ViewParent vParent = (vRoot!=null)?vRoot.getParent():null;
		if (vParent != null && vParent instanceof ViewGroup) {
			((ViewGroup)parentDecorView).removeView(vRoot);
			return true;
		}
		return false;
	}

	/**
	 * Fills a default row. A null icon collapses the icon to zero width and hides it, so the name
	 * moves left. The background is the platform's own drawable. The bind marker image appears
	 * only when the option reports the platform as bound, and the marker view is removed from
	 * layout for Anonymous. Always returns true.
	 */
	private boolean applyP2(final LoginPlatform platform , final View vItem , final boolean lineShow , final SelectOption option ){
		final View vIcon = vItem.findViewById(R.id.itemLogin_iconIV);
		final Drawable icon;
		if (vIcon != null && vIcon instanceof ImageView) {
			icon = platform.getIcon();
			final ImageView iconIV = (ImageView)vIcon;
			iconIV.setImageDrawable(icon);
			ViewGroup.LayoutParams params = vIcon.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// Zero width removes the icon's space, which INVISIBLE alone would keep.
			params.width = (icon != null) ? params.width : 0;
			vIcon.setLayoutParams(params);
			vIcon.setVisibility((icon != null) ? View.VISIBLE : View.INVISIBLE);
		} else {
			icon = null;
		}
		
		final View vName = vItem.findViewById(R.id.itemLogin_nameTV);
		if (vName != null && vName instanceof TextView) {
			final TextView nameTV = (TextView)vName;
			nameTV.setText(getText(nameTV.getContext(), platform.getName(), ""));
		}
		
		final View vLine = vItem.findViewById(R.id.itemLogin_itemLL);
		if (vLine != null) {
			vLine.setBackground(platform.getBackground());
		}
		
		final View vBindIcon = vItem.findViewById(R.id.itemLogin_bindIconIV);
		if(vBindIcon != null && vBindIcon instanceof ImageView){
			final boolean bindState = (option!=null&&platform!=null&&option.isPlatformBind(platform.getPlatform()));
			final Context context = vBindIcon.getContext();
			final Resources resources = (context!=null)?context.getResources():null;
			// With no bound state or no resources the marker image is cleared, so an unbound row
			// shows an empty marker view.
			final Drawable bindIcon = (bindState&&resources!=null)?resources.getDrawable(R.drawable.tgs_icon_account_bind):null;
			((ImageView)vBindIcon).setImageDrawable(bindIcon);
			final String platformType = (platform!=null)?platform.getPlatform():null;
			vBindIcon.setVisibility((platformType!=null&&platformType.equalsIgnoreCase("Anonymous"))?View.GONE:View.VISIBLE);
		}
		return true;
	}

	/**
	 * Fills a k1d2 row, where the bound state changes both the icon and the background. Example: a
	 * bound VK row shows tgs_k1d2_icon_vk_bind on a grey #DADADA background; unbound, it shows the
	 * normal icon on the platform's white background.
	 */
	private boolean applyK1D2(final LoginPlatform platform , final View vItem , final boolean lineShow , final SelectOption option ){
		final boolean bindState = (option!=null&&platform!=null&&option.isPlatformBind(platform.getPlatform()));

		final View vIcon = vItem.findViewById(R.id.itemLogin_iconIV);
		Drawable icon = null;
		if (vIcon != null && vIcon instanceof ImageView) {
			icon = (platform != null) ? platform.getIcon() : null;
			final Drawable iconBind = (platform != null) ? platform.getIconBind() : null;
			// The icon is swapped only when both the normal and bind drawables exist. Otherwise
			// the ImageView keeps whatever the layout set, but its width and visibility still
			// follow the normal icon.
			if ((icon != null) && (iconBind != null)) {
				((ImageView)vIcon).setImageDrawable((bindState == false) ? icon : iconBind);
			}
			ViewGroup.LayoutParams params = vIcon.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			params.width = (icon != null) ? params.width : 0;
			vIcon.setLayoutParams(params);
			vIcon.setVisibility((icon != null) ? View.VISIBLE : View.INVISIBLE);
		}

		final View vName = vItem.findViewById(R.id.itemLogin_nameTV);
		if (vName != null && vName instanceof TextView) {
			final TextView nameTV = (TextView)vName;
			nameTV.setText(getText(nameTV.getContext(), platform.getName(), ""));
		}

		final View vLine = vItem.findViewById(R.id.itemLogin_itemLL);
		if (vLine != null) {
			// A fresh grey drawable is built per row so rows never share one background instance.
			float radiusBg = vLine.getContext().getResources().getDimension(R.dimen.loginSelectItemBgRadius);
			final GradientDrawable boundBackground = new GradientDrawable();
			boundBackground.setCornerRadius(radiusBg);
			boundBackground.setColor(Color.parseColor("#DADADA"));
			vLine.setBackground((bindState == false) ? platform.getBackground() : boundBackground);

		}

		final View vBindIcon = vItem.findViewById(R.id.itemLogin_bindIconIV);
		if(vBindIcon != null && vBindIcon instanceof ImageView){
			final Context context = vBindIcon.getContext();
			final Resources resources = (context!=null)?context.getResources():null;
			final Drawable bindIcon = (bindState&&resources!=null)?resources.getDrawable(R.drawable.tgs_icon_account_bind):null;
			((ImageView)vBindIcon).setImageDrawable(bindIcon);
			final String platformType = (platform!=null)?platform.getPlatform():null;
			vBindIcon.setVisibility((platformType!=null&&platformType.equalsIgnoreCase("Anonymous"))?View.GONE:View.VISIBLE);
		}

		return true;
	}
	
	private boolean apply(final LoginPlatform platform , final View vItem , final boolean lineShow , final SelectOption option){
		// False here makes selectLoginPlatform skip the row without adding it.
		if (vItem == null || platform == null) {
			return false;
		}
		final String gameId = (option!=null)?option.getGameId():"";
		// The game id decides which row layout filler runs and must agree with the item layout
		// chosen in selectLoginPlatform.
		return gameId.equalsIgnoreCase("k1d2") ? applyK1D2(platform, vItem, lineShow, option) : applyP2(platform, vItem, lineShow, option);
	}
	
	private String getText(final Context context , final Object obj , final String defText){
		// Strings are returned unchanged. A non-zero Integer is looked up as a string resource,
		// falling back to defText if the lookup throws. Anything else, including Integer 0, goes
		// through toString, so 0 becomes "0".
		if (obj == null) {
			return defText;
		}
		if (obj instanceof String) {
			return (String)obj;
		}else if (obj instanceof  Integer && ((Integer) obj).intValue() != 0) {
			try {
				return context.getString((int)obj);
			} catch (Exception e) {
				Debug.D("Exception login selection text.e=" + e + " obj=" + obj);
				e.printStackTrace();
				return defText;
			}
		}
		final String str = obj.toString();
		return (str != null) ? str : defText;
	}

	private void removeCountDownTimer(){
        // Cancels and clears any running countdown. It does nothing when none is running, so it
        // can be called before each new countdown and on every exit from the email screen.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
