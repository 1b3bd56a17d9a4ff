/*
 * Turns an ADC channel's averaged value into a temperature with the Beta equation, keeping the
 * latest value in r.
 */
package valtatix.device;

import valtatix.util.ValueChangeEvent;
import valtatix.util.ValueChangeListener;

public class NTCThermister extends Thermometer {
	private int r25;
	private int b;
	private int r;
	
	public NTCThermister(ADCChannel adc, int r25, int b) {
		adc.addAvgValueChangeListener(new ValueChangeListener(){
			public void valueChanged(ValueChangeEvent evt) {
				 NTCThermister.this.r = evt.getValue();				
			}
		}, r25/50);
		this.r25 = r25;
		this.b = b;
	}
	
	public double getTemperature() {
		return getTemperature(r);
	}
	public double getTemperature(int r) {
		// When r equals r25 the log is 0 and the result is 298 K; before any value arrives r is 0,
		// which gives -0.0.
		double f = Math.log((double)r/r25)/b + 1/(double)298;
		return 1/f;
	}
}
