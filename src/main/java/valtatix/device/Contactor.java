package valtatix.device;

import valtatix.platform.adapter.GPIO;
import valtatix.util.Logger;

/**
 * Drives one or more relay lines together. control[i], mode[i], lastOnTime[i] and lastOffTime[i]
 * belong to the same channel, so mode must be at least as long as control.
 */
public class Contactor{

	/**控制方案版本定义<br>
	 * 1 单相驱动<br>
	 * 2 三相驱动（设计额定工作电压为220VAC）<br>
	 * 3 三相驱动（设计电普遍工作电压为380VAC）
	 */
	private int controlSchemeVer=1;
	private GPIO[] control;
	private GPIO[] status;
	private boolean[] mode;
	private boolean state;
	private boolean operationNormal=true;
	private int deadtime;
	/**
	 * These stay zero until a channel first switches, so the first switch waits no dead time.
	 */
	private long[] lastOnTime;
	private long[] lastOffTime;
	
	/**控制方案版本定义常量<br>
	 * 2 三相驱动（设计额定工作电压为220VAC）<br>
	 */
	public static final int CONTROL_SCHEME_V2=2;
	
	
	/**
	 * 建立一个新的控制模块
	 * @param control 对控制线的GPIO操作，要求将0视为false，1视为true
	 * @param mode 为真时，表示高电平导通，否则表示低电平导通，此参数用于处理共阴极共阳极问题
	 * @param deadtime
	 */
	public Contactor(GPIO[] control,boolean[] mode,int deadtime){
		this.control=control;
		this.mode=mode;
		this.deadtime=deadtime;
		lastOnTime=new long[control.length];
		lastOffTime=new long[control.length];
		for(int i=0;i<control.length;i++){
			Logger.writeln(this.hashCode()+" Contactor "+i+" is "+mode[i]);
			lastOnTime[i]=0;
			lastOffTime[i]=0;
		}
		state=false;
	}
	/**
	 * 建立一个新的控制模块
	 * @param control 对控制线的GPIO操作，要求将0表示false，1表示true
	 * @param mode 为真时，此控制驱动表示高电平导通，否则表示低电平导通
	 * @param deadtime 表达的含义在控制方案的重启机制后发生改变<br>
	 *                 当{@link Contactor#controlSchemeVer}为{@link Contactor#CONTROL_SCHEME_V2}时<br>
	 *                 此参数表达的是继电器在关断和接通之间的时间间隔
	 * @param ver  {@link Contactor#control}控制的继电器版本
	 */
	public Contactor(GPIO[] control,boolean[] mode,int deadtime, int ver){
		this.control=control;
		this.mode=mode;
		this.deadtime=deadtime;
		this.controlSchemeVer=ver;
		lastOnTime=new long[control.length];
		lastOffTime=new long[control.length];
		for(int i=0;i<control.length;i++){
			Logger.writeln(this.hashCode()+" Contactor "+i+" is "+mode[i]);
			lastOnTime[i]=0;
			lastOffTime[i]=0;
		}
		state=false;
	}
	/**
	 * 建立一个新的控制模块
	 * @param control   对控制线的GPIO操作，要求将0表示false，1表示true
	 * @param read      反馈继电器的的GPIO操作，要求将0表示false，1表示true。<br>
	 * 					当此参数为Null时表示控制线兼任反馈线
	 * @param mode      为真时，此控制驱动表示高电平导通，否则表示低电平导通
	 * @param deadtime  表达的含义依控制版本号而定<br>
	 *                  当{@link Contactor#controlSchemeVer}为{@link Contactor#CONTROL_SCHEME_V2}时<br>
	 *                  此参数表达的是继电器在关断和接通之间的时间间隔
	 * @param ver       控制的继电器版本
	 */
	public Contactor(GPIO[] control,GPIO[] read,boolean[] mode,int deadtime, int ver){
		this.control=control;
		// status stays null in the other two constructors, so getState(int, int) with V2 works
		// only after this one, and it needs at least two entries.
		this.status=read;
		this.mode=mode;
		this.deadtime=deadtime;
		this.controlSchemeVer=ver;
		lastOnTime=new long[control.length];
		lastOffTime=new long[control.length];
		for(int i=0;i<control.length;i++){
			Logger.writeln(this.hashCode()+" Contactor "+i+" is "+mode[i]);
			lastOnTime[i]=0;
			lastOffTime[i]=0;
		}
		state=false;
	}
	
	/**
	 * 从Contactor读取当前状态，输入形式适用于单相控制方案<br>
	 * @return true 表示Contactor是接通状态
	 */
	public boolean getState(){
		// Returns true when any control line is at its conducting level (high when mode is true,
		// low when it is false).
		for(int i=0;i<control.length;i++){
			if(control[i].isHigh()==mode[i]){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 从Contactor读取当前状，输入形式需要控制版本号定义<br>
	 * @param ver 控制版本号
	 * @param numOfPhase 控制的相位数目（单相/三相）<br>
	 * 目前当控制方案版本号为{@link Contactor#CONTROL_SCHEME_V2}只支持单相或三相
	 * @return true 接通状态
	 */
	public boolean getState(int ver, int numOfPhase){
		boolean result=false;
		// This uses the ver argument, not controlSchemeVer.
		if(ver==CONTROL_SCHEME_V2){
			//V2时读取状态方式与V1及之前版不同
			if(numOfPhase==1){
				//V2单相
				if(status[0].isHigh()&&status[1].isLow()) result=true;
				else result=false;
			}else if(numOfPhase==3){
				//V2三相
				if(status[0].isHigh()&&status[1].isHigh()) result=true;
				else result=false;
			}else{
				//其他相数时不认为继电器已动作
				result=false;
			}
		}else{
			for(int i=0;i<control.length;i++){
				if(control[i].isHigh()==mode[i]){
					result=true;
				}
			}
		}
		return result;
	}
	
	public void setState(final boolean state){
		// A new request cancels the pending one; an interrupt during its dead-time sleep drops
		// that request entirely.
		if(actionThread!=null&&actionThread.isAlive()){
			actionThread.interrupt();
		}
		actionThread=new Thread(new Runnable(){
			public void run(){
				// Dead time counts from the latest opposite switch across all channels. For
				// example, with deadtime 500 and the last off 200 ms ago, the wait is 300 ms; if
				// it was 600 ms ago, there is no wait.
				long lastTriggerTime=state?lastOffTime[0]:lastOnTime[0];
				for(int i=1;i<control.length;i++){
					lastTriggerTime=Math.max(lastTriggerTime, state?lastOffTime[i]:lastOnTime[i]);
				}
				try{
					Thread.sleep(Math.max(0, deadtime-(System.currentTimeMillis()-lastTriggerTime)));
					if(state){
						for(int i=0;i<control.length;i++){
							Logger.writeln(Contactor.this.hashCode()+" Contactor "+i+" is "+mode[i]);
							// When switching on, each channel is driven to its conducting level: 1
							// when mode is true, 0 when it is false.
							control[i].setState(mode[i]?1:0);
							lastOnTime[i]=System.currentTimeMillis();
						}
					}else{
						if(controlSchemeVer!=CONTROL_SCHEME_V2){
							//版本号不同的状态反馈解释方式不同
							//单相驱动或以前的版本
							//一次性断开所有驱动
							//TODO TESTING - VERSION COMPARASION
							for(int i=0;i<control.length;i++){
								// Off drives every line to its non-conducting level.
								control[i].setState(mode[i]?0:1);
								lastOffTime[i]=System.currentTimeMillis();
							}
						}else{
							//TODO TESTING
							//被动检测的版本新机制
							//按相位倒序逐相断电
							for(int i=1;i<control.length+1;i++){
								Logger.writeln("Contactor "+(control.length-i)+" Off");
								control[control.length-i].setState(mode[control.length-i]?0:1);
								lastOffTime[control.length-i]=System.currentTimeMillis();
							}
						}
					}
				}catch(InterruptedException e){}
			}
		});
		actionThread.start();
	}
	
	/**
	 * 重新设置继电器的控制线连接模式
	 * @param newMode {@link #Contactor(GPIO[], boolean[], int)}
	 */
	public void setMode(boolean[] newMode){
		mode=newMode;
	}
	
	/**
	 * 设置继电器是否正常运行。<br>
	 * 当某种动作被禁止时（比如发热），使用这个函数来调整这个变量
	 * @param input
	 */
	public void setOperationNormal(boolean input){
		// This value is only stored and returned; setState does not read it.
		this.operationNormal=input;
	}

	/**
	 * 获取继电器是否正常运行的状态
	 * @return true 表示正常运行
	 */
	public boolean getOperationNormal(){
		return this.operationNormal;
	}

	/**
	 * Holds the latest switching thread so the next setState can interrupt it.
	 */
	private Thread actionThread;
}
