/*
 * Runs on ApkList's main thread and dispatches by msg.what. Code 0 carries a String[] of app name
 * then package name for popDialog, and code 1 carries an app name for the already-installed toast.
 * Other codes are ignored.
 */
package cn.ralvotor.adshelf.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ApkListHandler extends Handler{

	final ApkList apkList;

	ApkListHandler(final ApkList apkList) 
	{
		
		this.apkList = apkList;
	}

	@Override
	public final void handleMessage(Message msg) 
	{
		super.handleMessage(msg);
		switch (msg.what) 
		{
		case 0:
			String[] payload = (String[]) msg.obj;
			apkList.popDialog(payload[0], payload[1]);
			break;
		case 1:
			Toast.makeText(apkList.mContext,
					"您已安装" + msg.obj.toString() + "，请下载其它未安装应用",
					Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
