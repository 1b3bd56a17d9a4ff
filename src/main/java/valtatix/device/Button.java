/*
 * Wraps a GPIO input as a push button, optionally with a GPIO lamp and a Swing button that mirrors
 * it on screen. Listeners collected by addActionListener reach the GPIO and the soft button only
 * when setEnable(true) runs. setEnable(false) detaches them and turns the lamp off, so a listener
 * added while enabled takes effect at the next enable.
 */
package valtatix.device;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.event.EventListenerList;

import valtatix.platform.adapter.GPIO;

public class Button {
    public static int ACTIVE_LOW = 0;
    public static int ACTIVE_HIGH = 1;
    
    private GPIO state;
    private GPIO light;
    private int type;
    private JButton softBtn;
    private EventListenerList listeners;
    
    public Button(GPIO state){
        this(state, null, ACTIVE_HIGH);
    }
    
    public Button(GPIO state, GPIO light){
        this(state, light, ACTIVE_HIGH);
    }

    /**
     * type selects the polarity that isPressed applies. The shorter constructors pass ACTIVE_HIGH,
     * and a null light means no lamp is driven.
     */
    public Button(GPIO state, GPIO light, int type){
        this.state = state;
        this.light = light;
        this.type = type;
        listeners = new EventListenerList();
    }

    public void addActionListener(ActionListener l){
        listeners.add(ActionListener.class, l);
    }

    public JButton getSoftButton(){
        return softBtn;
    }
    
    /**
     * Returns the raw pin level whatever the polarity; isPressed gives the logical state.
     */
    public boolean getState(){
        return state.isHigh();
    }

    public boolean isPressed(){
        if (type == ACTIVE_LOW) return state.isLow();
        return state.isHigh();
    }

    public void setEnable(boolean isEnable){
        ActionListener[] l = listeners.getListeners(ActionListener.class);
        if (isEnable){
            if (light != null) light.setState(1);
            if (softBtn != null) {
                softBtn.setEnabled(true);
                softBtn.setVisible(true);
                // Swing keeps duplicate listeners, so enabling twice without a disable in between
                // makes each listener fire twice per click. setSoftButton must also run before
                // enabling for the soft button to be wired.
                for(int i=0;i<l.length;i++){
                    softBtn.addActionListener(l[i]);
                }
            }
            for(int i=0;i<l.length;i++){
                state.addActionListener(l[i]);
            }
        }else{
            if (light != null) light.setState(0);
            if (softBtn != null) {
                softBtn.setEnabled(false);
                softBtn.setVisible(false);
                for(int i=0;i<l.length;i++){
                    softBtn.removeActionListener(l[i]);
                }
            }
            state.removeListener();
        }
    }

    public void setSoftButton(JButton btn){
        softBtn = btn;
    }
}
