/*
 * Drives a buzzer through a PWM channel, sounding it with a nonzero duty cycle and silencing it
 * with duty 0. BuzzerAdd must run first, because it creates the PWMPort that every other method
 * uses. It stores the default frequency, duration and duty and leaves the output silent.
 */
package valtatix.device;

import valtatix.platform.adapter.PWMPort;

public class Buzzer  {
    private int time_lasting;
    private int freq;
    private double duty;
    PWMPort buzzer;
    
    public Buzzer(){
    }
    
    public void BuzzerAdd(int channel,int freq,int lastingtime,double duty){
        this.time_lasting = lastingtime;
        this.duty = duty;
        this.freq = freq;
        buzzer = new PWMPort(channel);
        Buzzer_setFreq(freq);
        Buzzer_setDuty(0);
    }
    public void BuzzerRun(){
        // Copies the fields at call time, so the background thread beeps with these values even if
        // BuzzerAdd runs again. The caller returns at once, and an interrupted sleep only shortens
        // the tone.
        final int lastingtime = this.time_lasting;
        final int run_freq = this.freq;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Buzzer_setFreq(run_freq);
                Buzzer_on();
                try {
                    Thread.sleep(lastingtime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                Buzzer_off();
            }
        }).start();
    }
    /**
     * This blocks the caller. If the sleep is interrupted, the buzzer is still turned off before
     * the exception passes on.
     */
    public void BuzzerRun(int lastingtime,int freq) throws InterruptedException{
        Buzzer_setFreq(freq);
        Buzzer_on();
        try {
            Thread.sleep(lastingtime);
        } finally {
            Buzzer_off();
        }
    }
    public void Buzzer_setFreq(int freq){
        buzzer.setFrequency(freq);
    }
    public void Buzzer_setDuty(double duty){
        buzzer.setDuty(duty);
    }
    /**
     * Uses the duty stored by BuzzerAdd; the overload below applies a one-off duty without storing
     * it.
     */
    public void Buzzer_on(){
        buzzer.setDuty(duty);
    }
    public void Buzzer_on(double duty){
        buzzer.setDuty(duty);
    }
    public void Buzzer_off(){
        buzzer.setDuty(0);
    }
}
