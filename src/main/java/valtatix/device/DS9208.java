package valtatix.device;

import valtatix.platform.adapter.SerialAdapter;
import valtatix.util.DataEvent;
import valtatix.util.DataListener;

/**
 * DS9208 - 激光条码平台，搭配<a href='../html/valtatix/adapter/SerialAdapter.html'>SerialAdaptor</a>使用
 * 此设备能扫描商品包装上面的商品号码（称之为条码）
 */
public class DS9208 extends BarcodeReader {
	
	private SerialAdapter comm;
	private StringBuilder sb = new StringBuilder();

	/**
	 * 新建一条码扫描端口
	 * @param port 一条码扫描端口
	 */
	public DS9208(SerialAdapter port){
		comm=port;
		comm.addDataEventListener(new DataListener() {
			@Override
			public void dataReceived(DataEvent evt) {
				sb.append(new String(evt.getData()));
				// Every complete line in the buffer is reported; a partial one waits for more data.
				int i;
				while((i = sb.indexOf("\r\n"))!=-1) {
					fireDataEvent(new DataEvent(DS9208.this, sb.substring(0, i).getBytes()));
					sb.delete(0, i+2);
				}
			}
		});
	}

	@Override
	public void setEnable(boolean isEnable) {
		
	}
}
