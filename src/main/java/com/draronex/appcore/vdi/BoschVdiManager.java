/*
 * Binds the device to a serial number through a socket service that opens a virtual WiFi hotspot
 * and finds the peer by broadcast. The last broadcast response is kept in the persisted user
 * profile. init, bindSerialNo and unBindSerialNo each start the schedule machine if needed and
 * post a message, which handleMessage dispatches on the schedule thread. Init work moves to its
 * own thread, while bind and unbind run on the schedule thread and report a BindResult to every
 * registered IBindVdiResult. Unbinding is a bind to the UNBOUND_SERIAL_NO sentinel.
 */
package com.draronex.appcore.vdi;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.socket.BocshFileUtils;
import com.draronex.diagnostic.fwcom.socket.BocshResourcesShare;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;
import com.draronex.diagnostic.fwcom.socket.ISocketConnectState;
import com.draronex.diagnostic.fwcom.socket.SocketService;
import com.draronex.settings.ApplicationEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoschVdiManager extends ScheduleMachine {
	public final static String UNBOUND_SERIAL_NO = "0000000000";
	private  final static int MSG_BIND_SERIALNO = 0;
	private  final static int MSG_VDI_INIT = 1;
	private  final static int MSG_UNBIND_SERIALNO = 2;
	/**
	 * A copy-on-write list, so postBindSerialNo iterates a snapshot and listeners may be added or
	 * removed during dispatch.
	 */
	private List<IBindVdiResult> callbacks;
	private ApplicationEnvironment environment = null;
	private ISocketConnectState connectState = null;
	
	public BoschVdiManager(ApplicationEnvironment env) {
		super("BoschVdi$1");
		environment = env;
		callbacks = new CopyOnWriteArrayList<IBindVdiResult>();
	}
	/**
	 * Returns the live list, not a copy, so changes made through it bypass the null and duplicate
	 * checks of addEventListener.
	 */
	public List<IBindVdiResult> getEventListeners() {
		return callbacks; 
	}
	public void addEventListener(IBindVdiResult listener) {
		synchronized(callbacks) {
			if((null != listener) && (!callbacks.contains(listener))) {
				callbacks.add(listener);
			}
		}
	}
	public void removeEventListener(IBindVdiResult listener) {
		synchronized(callbacks) {
			if((null != listener) && (callbacks.contains(listener))) {
				callbacks.remove(listener);
			}
		}
	}
	
	
	public void init(ISocketConnectState state) {
		connectState = state;
		startIfNecessary();
		Handler sHandler = this.getScheduleHandlerIfAvailable();
		// The init message is delayed by 1.5 seconds, while bind and unbind messages are posted
		// after 10 ms.
		sHandler.sendMessageDelayed(sHandler.obtainMessage(MSG_VDI_INIT), 1500);
	}
	
	public void bindSerialNo(String serialNo) {
		startIfNecessary();
		Handler sHandler = this.getScheduleHandlerIfAvailable();
		Message msg = sHandler.obtainMessage(MSG_BIND_SERIALNO);
		// The serial travels in msg.obj and is read back with toString in handleMessage.
		msg.obj = serialNo;
		sHandler.sendMessageDelayed(msg, 10);
	}
	
	public void unBindSerialNo() {
		startIfNecessary();		
		Handler sHandler = this.getScheduleHandlerIfAvailable();
		sHandler.sendMessageDelayed(sHandler.obtainMessage(MSG_UNBIND_SERIALNO), 10);
	}
	
	private void startIfNecessary() {
		if(isRunning()) {
			return;
		}
		start();
	}
	

	@Override
	protected void handleMessage(Message msg) throws IOException{
		switch (msg.what) {
			case MSG_BIND_SERIALNO: {
				String serialNo = msg.obj.toString(); 
				onbindSerialNo(serialNo);
				break;
			}
			case MSG_VDI_INIT: {
				onInit();
				break;
			}
			case MSG_UNBIND_SERIALNO: {
				// Unbinding reuses the bind path with the sentinel, which onbindSerialNo treats as
				// a reset of the stored response.
				onbindSerialNo(UNBOUND_SERIAL_NO);
				break;
			}
			default:
				break;
		}
	}
	
	private void onInit() {
		// Runs on a separate thread so the network work below does not hold up messages queued on
		// the schedule thread.
		new Thread(()->{
			// Nothing is done unless the socket service reports more than one network interface.
			if(SocketService.getInstance().getNetworkInterfaceCount() > 1) {
				BocshResourcesShare.getInstance().bind();
				BroadcastResponse bocshResponse =  environment.getSettings().getUserProfile().getBocshResponse();
				String locaSerialNo = BocshFileUtils.readLocalSerialNo();
				SocketService.getInstance().setConnectState(connectState);
				// With a locally saved serial, the service binds and connects to it; a broadcast
				// is made only when the profile holds no response serial yet.
				if (!TextUtils.isEmpty(locaSerialNo)) {					
					SocketService.getInstance().bindSerialNo(locaSerialNo);
					SocketService.getInstance().doConnect();
					if (bocshResponse == null || TextUtils.isEmpty(bocshResponse.getSn())) {
						// This fallback response carries just the local serial and is stored when
						// the broadcast returns nothing or no serial.
						BroadcastResponse bResponse = new BroadcastResponse();
						bResponse.setSn(locaSerialNo);
						
						BroadcastResponse response = SocketService.getInstance().sendBroadcast();
						if (response == null || TextUtils.isEmpty(response.getSn())) {
							environment.getSettings().getUserProfile().setBocshResponse(bResponse);
						} else {
							environment.getSettings().getUserProfile().setBocshResponse(response);
						}
						environment.getSettings().persist();
					}

				} else {
					// Without a local serial, a serial kept in the profile is bound and the
					// virtual hotspot is opened for it.
					if (bocshResponse != null && !TextUtils.isEmpty(bocshResponse.getSn())) {
						Log.d(TAG, "虚拟热点序列号:" + locaSerialNo);
						if (TextUtils.isEmpty(locaSerialNo) || !bocshResponse.getSn().equals(locaSerialNo)) {
							Log.d(TAG, "打开虚拟热点....");
							SocketService.getInstance().bindSerialNo(bocshResponse.getSn());
							SocketService.getInstance().openVirtualWiFi();
						}
					}
				}
			}
		}).start(); 
	}
	private void onbindSerialNo(String serialNo) {
		BindResult bindResult = new BindResult();
		// An empty serial is reported at once with the result fields left at their defaults.
		if (TextUtils.isEmpty(serialNo)) {
			Log.e(TAG, "空序列号绑定失败，绑定失败!!!");
			postBindSerialNo(bindResult);
			return;
		}
		// UNBOUND_SERIAL_NO counts as unbound; any other serial is a real binding.
		bindResult.isBin =  UNBOUND_SERIAL_NO.equals(serialNo) ? false : true;
		SocketService.getInstance().bindSerialNo(serialNo);
		// If the virtual hotspot fails to open, the result is posted with only isBin set.
		if (SocketService.getInstance().openVirtualWiFi()) {
			if ( !UNBOUND_SERIAL_NO.equals(serialNo)) {
				BroadcastResponse bocshResponse =  environment.getSettings().getUserProfile().getBocshResponse();
				// A stored response that matches this serial and has an IP is reported without
				// broadcasting, and the profile's stored response is then cleared and persisted.
				if (bocshResponse != null && !TextUtils.isEmpty(bocshResponse.getSn()) &&
						bocshResponse.getSn().equals(serialNo) && !TextUtils.isEmpty(bocshResponse.getIp())) {
					bindResult.result = true;
					bindResult.newResponse = bocshResponse;	
					postBindSerialNo(bindResult);
					environment.getSettings().getUserProfile().setBocshResponse(new BroadcastResponse());
					environment.getSettings().persist();
				} else {
					BroadcastResponse response = null;
					// Makes up to three broadcasts, sleeping 2 seconds after every attempt that
					// returns no IP, so a complete failure spends about 6 seconds sleeping on the
					// schedule thread.
					int retryCount = 3;
					for(int i = 0 ; i < retryCount; i++) {
						response = SocketService.getInstance().sendBroadcast();
						if (response != null && !TextUtils.isEmpty(response.getIp())) {
							break;
						}
						MiscUtils.sleep(2000);
					}
					
					if (response != null && !TextUtils.isEmpty(response.getIp())) {
						bindResult.isBin = true;
						// Success also requires the broadcast serial to match the requested one
						// and the profile to persist; otherwise result is false.
						if (!TextUtils.isEmpty(response.getSn()) &&  response.getSn().equals(serialNo)){
							environment.getSettings().getUserProfile().setBocshResponse(response);
							boolean persisted = environment.getSettings().persist();
							if (persisted) {
								bindResult.result = true;
								bindResult.newResponse = response;	
								postBindSerialNo(bindResult);
							} else {
								bindResult.result = false;
								Log.e(TAG, "同步地址失败...");
								postBindSerialNo(bindResult);
							}
						} else {
							Log.e(TAG, "序列号不一致，绑定失败!!!"); 
							bindResult.result = false;
							postBindSerialNo(bindResult);
						}
					} else {
						Log.e(TAG, "获取IP地址失败..."); 
						bindResult.result = false;
						postBindSerialNo(bindResult);
					}
				}
				
			} else {
				// For the unbound sentinel, the result carries a response holding only the serial,
				// and the stored response is cleared.
				BroadcastResponse localResponse = new BroadcastResponse();
				localResponse.setSn(serialNo);
				bindResult.newResponse = localResponse;
				bindResult.result = true;
				environment.getSettings().getUserProfile().setBocshResponse(new BroadcastResponse());
				environment.getSettings().persist();
				postBindSerialNo(bindResult);
			}
		} else {
			postBindSerialNo(bindResult);
		}
	}
	
	
	private void postBindSerialNo(BindResult result) {
		// Exceptions from a listener are swallowed so the remaining listeners still receive the
		// result.
		for(IBindVdiResult item : callbacks) {
			try {	
				item.onBindVdiResult(result);
			} catch (Exception ex) {
			}
		}
	}
	
	
}
