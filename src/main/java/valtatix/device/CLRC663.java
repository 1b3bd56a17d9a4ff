package valtatix.device;

import java.io.IOException;

import standard.ISO14443A;

import valtatix.platform.adapter.SPI;
import valtatix.util.DataEvent;
import valtatix.util.HexFactory;
import valtatix.util.Logger;

/**
 * NXP CLRC663这种RFID读卡芯片，具有高集成度、低功耗、价格低等特点。一般只需要搭配一个MCU就能发射RFID信号。<br>
 * 详细信息请参考芯片<a href='http://www.nxp.com/documents/data_sheet/CLRC663.pdf'>DATASHEET</a>
 */
public class CLRC663 extends NFCReader {
    /** 此值存储了{@link SPI}对象。由构造函数初始化 */
    private SPI spi;
    
    /** 这个数据结构列出了CLRC663中的所有命令。这些命令请参考数据手册 */
    public enum Command {
        /** Cancels current command execution */
        Idle(0x00),
        /** Takes over pin control for IRQ1_EN_PIN and IRQ1_PIN, and switch on LPCD. */
        LPCD(0x01),
        /** Loads a key for MIFARE Classic Type Authentication into the mifare crypto buffer */
        LoADKEY(0x02),
        /** performs a MIFARE Classic Type Authentication */
        MFAuthent(0x03),
        /** Activates the receiver circuitry */
        Receive(0x05),
        /** transmits data from the FIFO buffer */
        Transmit(0x06),
        /**
         * If bit Initiator of register CtrlReg is set:Transmits data from FIFO buffer to card and activates automatically the receiver after transmission<br>
         * If bit Initiator of register CtrlReg is cleared:Receives data from card and after the reception finished transmits automatically data from the FIFO buffer to the card.
         */
        Transceive(0x07),
        /** writes a byte sequence to EEPROM MIFARE crypto key storage */
        WriteE2(0x08),
        /** writes a page (128 bytes) to EEPROM MIFARE crypto key storage */
        WriteE2Page(0x09),
        /** reads a byte sequence from EEPROM MIFARE crypto key storage */
        ReadE2(0x0A),
        /** reads a register set from EEPROM */
        LoadReg(0x0C),
        /** reads a register set from EEPROM */
        LoadProtocol(0x0D),
        /** reads a KEY set from EEPROM */
        LoadKeyE2(0x0E),
        /** stores a KEY set to EEPROM */
        StoreKeyE2(0x0F),
        /** reads out 25 bytes of random data */
        ReadRNR(0x1C),
        /** resets the CLRC663 */
        SoftReset(0x1F);
        
        private byte value;
        
        private byte getValue() {
            return value;
        }
        
        Command(int value) {
            this.value = (byte) value;
        }
    }
    
    /** 这个数据结构列出了CLRC663中的所有寄存器。这些寄存器请参考数据手册 */
    public enum Register {
        /** starts and stops command execution */
        Command(0x00),
        /** Host control register */
        HostCtrl(0x01),
        /** control of the FIFO buffer : FiFo buffer pointer, FiFo Clear, FiFo Flush, Size of water level */
        FIFOControl(0x02),
        /** defines the warning level for underflow and overflow in the FIFO buffer */
        WaterLevel(0x03),
        /** Indicates the number of bytes stored in the FIFO buffer */
        FIFOLength(0x04),
        /** in- and output of 64 byte FIFO buffer */
        FIFOData(0x05),
        /**
         * shows the active interrupt requests.<br>
         * Status (!!)<br>
         * bit 0 RxIRQ<br>
         * bit 1 TxIRQ<br>
         * bit 2 IdleIRQ<br>
         * bit 3 HiAlertIRQ<br>
         * bit 4 LoAlertIRQ<br>
         * bit 5 ErrIRQ<br>
         * bit 6 Timer0IRQ<br>
         * bit 7 Timer1IRQ<br>
         */
        IRQ0(0x06),
        /**
         * shows the active interrupt requests.<br>
         * Status (!!!)<br>
         * bit 0 Timer2IRQ<br>
         * bit 1 Timer3IRQ<br>
         * bit 2 Timer4IRQ<br>
         * bit 3 ReservedIRQ<br>
         * bit 4, 5, 6 RFU<br>
         * bit 7 GlobalIRQ<br>
         */
        IRQ1(0x07),
        /**
         * enables the interrupts in Register IRQ0.<br>
         * Enable (!!)<br>
         * bit 0 RxIEn<br>
         * bit 1 TxIEn<br>
         * bit 2 IdleIEn<br>
         * bit 3 HiAlertIEn<br>
         * bit 4 LoAlertIEn<br>
         * bit 5 ErrIEn<br>
         * bit 6 Timer0IEn<br>
         * bit 7 Timer1IEn<br>
         */
        IRQ0En(0x08),
        /**
         * enables the interrupts in Register IRQ1.<br>
         * Enable (!!!)<br>
         * bit 0 Timer2IEn<br>
         * bit 1 Timer3IEn<br>
         * bit 2 Timer4IEn<br>
         * bit 3 OverflowIEn<br>
         * bit 4, 5, 6 RFU<br>
         * bit 7 IRQInv<br>
         */
        IRQ1En(0x09),
        /** error flags showing error conditions */
        Error(0x0A),
        /** reception, transmission and FIFO buffer flags */
        Status(0x0B),
        /** RX Bitframing<br> Control of additional bit oriented parameters and information for the receiver */
        RxBitCtrl(0x0C),
        /** Collision POsition and collision information */
        RxColl(0x0D),
        /**
         * Control of Timer and output signal T0<br>
         * bit 0 TStartStopNow The timers can not be controlled over one command, simultaneously<br>
         * bit 1 TStartRxBegin<br>
         * bit 2 TStartTxBegin<br>
         * bit 3 TStartTxEnd<br>
         * bit 4 TStopRxEnd<br>
         * bit 5 TStopRxEnd<br>
         * bit 6 TstopTxBegin<br>
         * bit 7 TstopTxEnd<br>
         */
        TControl(0x0E),
        /**
         * Control of Timer 0.<br>
         * bit 0, 1 Timer0Clock<br>
         * 11 -> fast 102kHz<br>
         * 10 -> slow 56kHz<br>
         * 01 -> encoded 212kHz<br>
         * 00 -> 13.56MHz<br>
         * bit 3 Timer0Start<br>
         * bit 4 Timer0RestartTrig<br>
         * bit 5 Timer0ReloadMode<br>
         * bit 6 Timer0Inverted<br>
         * bit 7 Timer0Enable<br>
         */
        T0Control(0x0F),
        /** Reload value of Timer 0 | High byte */
        T0ReloadHi(0x10),
        /** Reload value of Timer 0 | Low byte */
        T0ReloadLo(0x11),
        /** counter value of Timer 0 | High byte */
        T0CounterValHi(0x12),
        /** counter value of Timer 0 | Low byte */
        T0CounterValLo(0x13),
        /**
         * Control of Timer 1.<br>
         * bit 0, 1 Timer1Clock<br>
         * 11 -> fast 102kHz<br>
         * 10 -> slow 56kHz<br>
         * 01 -> encoded 212kHz<br>
         * 00 -> 13.56MHz<br>
         * bit 2 and 3 Timer1Gated/AutoRestart<br>
         * 11 -> AUX1: AUX1<br>
         * 10 -> AUX1: AUX1<br>
         * 01 -> AUX1: Not AUX1<br>
         * 00 -> no gating<br>
         * bit 4 Timer1Start<br>
         * bit 5 Timer1ReloadMode<br>
         * bit 6 Timer1Direction<br>
         * bit 7 Timer0Enable<br>
         */
        T1Control(0x14),
        /** Reload value of Timer 1 | High byte */
        T1ReloadHi(0x15),
        /** Reload value of Timer 1 | Low byte */
        T1ReloadLo(0x16),
        /**
         * Set of the value Timer 1 {@link Register#T1ReloadHi}
         * counter value of Timer 1 | High byte */
        T1CounterValHi(0x17),
        /**
         * Set of the value Timer 1 {@link Register#T1ReloadLo}
         * counter value of Timer 1 | Low byte */
        T1CounterValLo(0x18),
        /**
         * Control of Timer 2.<br>
         * bit 0, 1 Timer2Clock<br>
         * 11 -> fast 102kHz<br>
         * 10 -> slow 56kHz<br>
         * 01 -> encoded 212kHz<br>
         * 00 -> 13.56MHz<br>
         * bit 2 and 3 Timer2Gated/AutoRestart<br>
         * 11 -> AUX1: AUX1<br>
         * 10 -> AUX1: AUX1<br>
         * 01 -> AUX1: Not AUX1<br>
         * 00 -> no gating<br>
         * bit 4 Timer2Start<br>
         * bit 5 Timer2ReloadMode<br>
         * bit 6 Timer2Direction<br>
         * bit 7 Timer2Enable<br>
         */
        T2Control(0x19),
        /** Reload value of Timer 2 | High byte */
        T2ReloadHi(0x1A),
        /** Reload value of Timer 2 | Low byte */
        T2ReloadLo(0x1B),
        /** counter value of Timer 2 | High byte */
        T2CounterValHi(0x1C),
        /** counter value of Timer 2 | Low byte */
        T2CounterValLo(0x1D),
        /**
         * Control of Timer 3.<br>
         * bit 0, 1 Timer3Clock<br>
         * 11 -> fast 102kHz<br>
         * 10 -> slow 56kHz<br>
         * 01 -> encoded 212kHz<br>
         * 00 -> 13.56MHz<br>
         * bit 2 and 3 Timer3Gated/AutoRestart<br>
         * 11 -> AUX1: AUX1<br>
         * 10 -> AUX1: AUX1<br>
         * 01 -> AUX1: Not AUX1<br>
         * 00 -> no gating<br>
         * bit 4 Timer3Start<br>
         * bit 5 Timer3ReloadMode<br>
         * bit 6 Timer3Direction<br>
         * bit 7 Timer3Enable<br>
         */
        T3Control(0x1E),
        /** Reload value of Timer 3 | High byte */
        T3ReloadHi(0x1F),
        /** Reload value of Timer 3 | Low byte */
        T3ReloadLo(0x20),
        /** counter value of Timer 3 | High byte */
        T3CounterValHi(0x21),
        /** counter value of Timer 3 | Low byte */
        T3CounterValLo(0x22),
        /**
         * Control of Timer 4.<br>
         * bit 0, 1 Timer4Clock<br>
         * 11 -> fast 102kHz<br>
         * 10 -> slow 56kHz<br>
         * 01 -> encoded 212kHz<br>
         * 00 -> 13.56MHz<br>
         * bit 2 and 3 Timer4Gated/AutoRestart<br>
         * 11 -> AUX1: AUX1<br>
         * 10 -> AUX1: AUX1<br>
         * 01 -> AUX1: Not AUX1<br>
         * 00 -> no gating<br>
         * bit 4 Timer4Start<br>
         * bit 5 Timer4ReloadMode<br>
         * bit 6 Timer4Direction<br>
         * bit 7 Timer4Enable<br>
         */
        T4Control(0x23),
        /** Reload value of Timer 4 | High byte */
        T4ReloadHi(0x24),
        /** Reload value of Timer 4 | Low byte */
        T4ReloadLo(0x25),
        /** counter value of Timer 4 | High byte */
        T4CounterValHi(0x26),
        /** counter value of Timer 4 | Low byte */
        T4CounterValLo(0x27),
        /** general settings for the transmitter */
        DrvMode(0x28),
        /** selects the level of the modulated envelope */
        TxAmp(0x29),
        /** selects the input and output source of the signal at pin TX1 and TX2 */
        DrvCon(0x2A),
        /** selects the driver constantes of the operation mode */
        Txl(0x2B),
        /** controls the properties of the transmit CRC */
        TxCrcPreset(0x2C),
        /** controls the properties of the receive CRC */
        RxCrcCon(0x2D),
        /** defines the number of transmitted data bytes without transmitted CRC bytes */
        TxDataNum(0x2E),
        /** defines the modulation width of the signal on pin TX1/TX2 */
        TxModWidth(0x2F),
        /** defines the length of the last burst for symbol 10 */
        TxSym10BurstLen(0x30),
        /** defines the wait length for starting data modulation after all defined burst are send */
        TxWaitCtrl(0x31),
        /** defines the wait time after tranmissors sends not modulated carrier which start bit inversion. After wait pulse modulation starts. */
        TxWaitLo(0x32),
        /** controls communication framing */
        FrameCon(0x33),
        /** controls receiver settings for knowing valid start of data signal */
        RxSofD(0x34),
        /** controls the receiver settings */
        RxCtrl(0x35),
        /** selects the wait time of the receiver */
        RxWait(0x36),
        /** controls the expected waveform of the received signal */
        RxThreshold(0x37),
        /** controls the receiver ADC */
        Rcv(0x38),
        /** selects receiver settings */
        RxAna(0x39),
        /** controls the serial interface UART for serial communication */
        SerialSpeed(0x3B),
        /** selects the LFO trimming settings */
        LFO_Trimm(0x3C),
        /** controlls the power of PLL block */
        PLL_Ctrl(0x3D),
        /** revision number and fracDiv element of PLL block */
        PLL_DivOut(0x3E),
        /** LPCDs min Q compare value */
        LPCD_QMin(0x3F),
        /** LPCDs max Q compare value */
        LPCD_QMax(0x40),
        /** LPCDs min I compare value */
        LPCD_IMin(0x41),
        /** LPCDs I compare value during caliberation and the compare result of LPCD measurement */
        LPCD_I_Result(0x42),
        /** LPCDs Q compare value during caliberation and the compare result of LPCD measurement */
        LPCD_Q_Result(0x43),
        /** slects the pins used as I/O */
        PadEn(0x44),
        /** selects the function of the I/O pins */
        PadOut(0x45),
        /** shows the status of the I/O pin */
        PadIn(0x46),
        /** register to load the signals via s2p interface to SIGIN and DIGIN pins */
        SigOut(0x47),
        /** configuration reg for TxBitMode */
        TxBitMode(0x48),
        /** controls the reception settings for information of detected data bits and parity */
        TxDataCon(0x4A),
        /** controls the transmitter settings for data modulation */
        TxDataMod(0x4B),
        /** controls the transmitter settings for data symbol case */
        TxSymFreq(0x4C),
        /** selects the transmitter settings for data symbol 0 of high part 0 bit 0 and bit 1 */
        TxSym0H(0x4D),
        /** selects the transmitter settings for data symbol 0 of low part 0 bit 0 and bit 1 */
        TxSym0L(0x4E),
        /** selects the transmitter settings for data symbol 1 of high part 0 bit 0 and bit 1 */
        TxSym1H(0x4F),
        /** selects the transmitter settings for data symbol 1 of low part 0 bit 0 and bit 1 */
        TxSym1L(0x50),
        /** selects the transmitter settings for data symbol 2 */
        TxSym2(0x51),
        /** selects the transmitter settings for data symbol 3 */
        TxSym3(0x52),
        /** selects the transmitter settings for data symbol 1 and 0 length */
        TxSym10Len(0x53),
        /** selects the transmitter settings for data symbol 3 and 2 length */
        TxSym32Len(0x54),
        /**  selects the transmitter settings of the last burst of the Symbol 1 and 0 */
        TxSym10BurstCtrl(0x55),
        /**  selects the transmitter settings for data symbols states */
        TxSym10Mod(0x56),
        /**  selects the transmitter settings for data symbols states */
        TxSym32Mod(0x57),
        /**  selects the received settings for special bit modulation */
        RxBitMod(0x58),
        /**  length of the EOF pattern */
        RxEofSym(0x59),
        /**  high byte of the current SOF pattern */
        RxSyncValH(0x5A),
        /**  low byte of the current SOF pattern or LSB part of the FELICA SOF description */
        RxSyncValL(0x5B),
        /**  controls the receiver for bit synchronous communication protocol */
        RxSyncMod(0x5C),
        /**  controls the receiver for the received datastream */
        RxMod(0x5D),
        /**  configuration of periodic correction mechanism of the receiver */
        RxCorr(0x5E),
        /**  register for additional receiver > tranceive calibration determination configuration */
        FabCal(0x5F),
        /**  contains the IC version information */
        Version(0x7F);
        
        private int value;
        
        private int getValue() {
            return value;
        }
        
        Register(int value) {
            this.value = value;
        }
    }
    
    /**
     * 建立一个新的CLRC663对象。<br>
     * 会尝试连续与CLRC663进行通讯。当有卡片(需要符合ISO14443 A标准)接近时，会触发所有{@link DataListener}
     * @param spi 用于与CLRC663连接的{@link SPI}端口。注意此端口实际连接的设备要包括CLRC663
     */
    public CLRC663(final SPI spi) {
        this.spi = spi;
        // 重置CLRC663到一个稳定的起始状态
        write(Register.Command, Command.SoftReset.getValue());
        // The chip gets 50 ms after SoftReset before the next register write; an interrupt only
        // cuts this wait short.
        try {
            Thread.sleep(50);
        }
        catch (InterruptedException e) {}
        // Idle makes sure no command is running before the interrupts and the FIFO are set up.
        write(Register.Command, Command.Idle.getValue());
        // 复位各中断（对各位写1就能清空中断）
        write(Register.IRQ0, 0x7F);
        write(Register.IRQ1, 0x7F);
        // disable IRQ0 & IRQ1
        write(Register.IRQ0En, 0x00);
        write(Register.IRQ1En, 0x00);
        // FIFO buffer 清空，FIFO water level将会在64*(64-48)=1024个bit时触发
        write(Register.FIFOControl, 0xB0);
        // The polling thread starts from the constructor, and its loop has no exit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One cycle is: field off for 200 ms, field on, 50 ms for the card to power up,
                // one REQA. The field is switched off again at the end of every cycle, whether or
                // not a card answered.
                while (true) {
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e) {}
                    setField(true);
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {}
                    if (iso14443a_REQA() == 1) {
                        Logger.writeln("Card detected");
                        // This gives one DataEvent per card presence, even though antiColl keeps
                        // succeeding every 100 ms while the card stays in the field.
                        boolean firstRead = true;
                        int[] ans;
                        // The loop ends at the first failed antiColl, which is taken as card
                        // removal. A single missed reply also ends the presence, and the next
                        // cycle reports the card again.
                        do {
                            ans = antiColl();
                            if (ans != null) {
                                // The UID text joins the hex forms of the first four bytes and
                                // leaves out the BCC in ans[4]. Each value is cast to byte, so
                                // 0x80..0xFF are passed as negative bytes.
                                String uid = HexFactory.toHexString((byte) ans[0]) + HexFactory.toHexString((byte) ans[1]) + HexFactory.toHexString((byte) ans[2]) + HexFactory.toHexString((byte) ans[3]);
                                if (firstRead) {
                                    firstRead = false;
                                    try {
                                        System.out.println("Card " + uid + " detected");
                                        // Listeners get the bytes of the hex text, not the raw UID
                                        // bytes. Any exception from a listener is swallowed so
                                        // polling goes on.
                                        fireDataEvent(new DataEvent(CLRC663.this, uid.getBytes()));
                                    }
                                    catch (Exception e) {}
                                }
                                try {
                                    Thread.sleep(100);
                                }
                                catch (InterruptedException e) {}
                            }
                        }
                        while (ans != null);
                        System.out.println("Card removed");
                    }
                    setField(false);
                }
            }
        }).start();
    }
    /**
     * 建立一个新的CLRC663对象。<br>
     * 会尝试连续与CLRC663进行通讯。当有卡片(需要符合ISO14443 A标准)接近时，会触发所有{@link DataListener}
     * @param spi 用于与CLRC663连接的{@link SPI}端口。注意此端口实际连接的设备要包括CLRC663
     */
    public CLRC663(SPI spi, int buz_channel, int buz_freq, int buz_timelasting, double buz_duty){
    	this.spi = spi;
    	
        // Declared final so the anonymous Runnable below can capture it.
        final Buzzer CLRC663_buzzer = new Buzzer();
    	CLRC663_buzzer.BuzzerAdd(buz_channel, buz_freq, buz_timelasting, buz_duty);

        // 重置CLRC663到一个稳定的起始状态
        write(Register.Command, Command.SoftReset.getValue());
        try {
            Thread.sleep(50);
        }
        catch (InterruptedException e) {}
        write(Register.Command, Command.Idle.getValue());
        // 复位各中断（对各位写1就能清空中断）
        write(Register.IRQ0, 0x7F);
        write(Register.IRQ1, 0x7F);
        // disable IRQ0 & IRQ1
        write(Register.IRQ0En, 0x00);
        write(Register.IRQ1En, 0x00);
        // FIFO buffer 清空，FIFO water level将会在64*(64-48)=1024个bit时触发
        write(Register.FIFOControl, 0xB0);
        // This is the same polling loop as in the one-argument constructor, with a buzzer call
        // added on each detection.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e) {}
                    setField(true);
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {}
                    if (iso14443a_REQA() == 1) {
                    	// The buzzer sounds on every REQA success, before the UID is read, so it
                    	// sounds even when antiColl then fails.
                    	CLRC663_buzzer.BuzzerRun();
                        Logger.writeln("Card detected");
                        boolean firstRead = true;
                        int[] ans;
                        do {
                            ans = antiColl();
                            if (ans != null) {
                                String uid = HexFactory.toHexString((byte) ans[0]) + HexFactory.toHexString((byte) ans[1]) + HexFactory.toHexString((byte) ans[2]) + HexFactory.toHexString((byte) ans[3]);
                                if (firstRead) {
                                    firstRead = false;
                                    try {
                                        System.out.println("Card " + uid + " detected");
                                        fireDataEvent(new DataEvent(CLRC663.this, uid.getBytes()));
                                    }
                                    catch (Exception e) {}
                                }
                                try {
                                    Thread.sleep(100);
                                }
                                catch (InterruptedException e) {}
                            }
                        }
                        while (ans != null);
                        System.out.println("Card removed");
                    }
                    setField(false);
                }
            }
        }).start();
    }
    
    /**
     * 从CLRC663的某寄存器中读取一个字节
     * @param reg 需要读取的寄存器地址
     * @return 读到的数据
     */
    private synchronized int readRegister(Register reg) {
        // The frame has two bytes. The first is the address shifted left with bit 0 set for a
        // read; the second is a dummy whose clock-in returns the value. For Version (0x7F) the
        // first byte is 0xFF.
        byte[] b = new byte[2];
        int ans = 0;
        try {
            b[0] = (byte) ((reg.getValue() << 1) +1);
            b[1] = 0;
            if (spi.demuxCsPin()) {
            	b = spi.write(b, true);
            }
            else {
                b = spi.write(b);
            }
            // The result is masked to 0..255. On IOException the method returns 0, the same as a
            // register that reads 0.
            ans = b[1] & 0xFF;
        }
        catch (IOException e) {}
        return ans;
    }
    
    /**
     * 从FIFO中读取数据
     * @return 读到的数据，FIFO为空时返回null
     */
    private synchronized int[] readFIFO() {
        // The length is read first so the burst frame holds exactly that many reads. An empty FIFO
        // gives null, not an empty array.
        int length = readRegister(Register.FIFOLength);
        if (length == 0) {
            return null;
        }
        byte[] b = new byte[length + 1];
        int[] ans = new int[length];
        try {
            for (int i = 0; i < length; i++) {
                // 0x0B is the read byte for FIFOData: (0x05 << 1) + 1. Each repeat reads one more
                // FIFO byte, and the trailing 0x00 clocks out the last one.
                b[ i] = 0xB;
            }
            b[length] = 0x00;
            if (spi.demuxCsPin()) {
            	b = spi.write(b, true);
            }
            else {
                b = spi.write(b);
            }
            // Reply byte 0 arrives while the first address is being sent, so the data is one byte
            // behind: ans[i] comes from b[i + 1].
            for (int i = 0; i < length; i++) {
                ans[i] = b[i + 1] & 0xFF;
            }
            return ans;
        }
        catch (IOException e) {}
        // On IOException the array comes back with FIFO length entries, all zero, instead of null.
        return ans;
    }
    
    /**
     * 向CLRC663的寄存器写数据
     * @param reg
     * @param data 写入的数据，注意最高位会被忽略
     */
    private synchronized void write(Register reg, byte[] data) {
        // The frame is the address shifted left with bit 0 clear for a write, followed by the data
        // bytes. For FIFOControl (0x02) the address byte is 0x04.
        byte[] b = new byte[data.length + 1];
        b[0] = (byte) (reg.getValue() << 1);
        for(int i=0;i<data.length;i++){
        	b[i+1] = data[i];
        }
        // An IOException is dropped, so nothing signals a failed write.
        try {
        	if (spi.demuxCsPin()) {
                b = spi.write(b, true);
        	}
        	else {
                b = spi.write(b);
        	}
        }
        catch (IOException e) {}
    }
    
    /**
     * 向CLRC663的寄存器写数据
     * @param reg
     * @param data 写入的数据，注意最高位会被忽略
     */
    private synchronized void write(Register reg, int data) {
        // Only the low 8 bits of data are sent; 0xE8 as an int and (byte) 0xE8 give the same byte.
        byte[] b = new byte[1];
        b[0] = (byte) data;
        write(reg, b);
    }

    /**
     * This is a read-modify-write of DrvMode that changes only bit 3 (0x08). For example, 0x81
     * becomes 0x89 when enabling, and 0x89 goes back to 0x81 when disabling.
     */
    private void setField(boolean enable) {
        if (enable) {
            int value = readRegister(Register.DrvMode);
            value = value | 0x08;
            write(Register.DrvMode, value);
        }
        else {
            int value = readRegister(Register.DrvMode);
            value = value & 0xF7;
            write(Register.DrvMode, value);
        }
    }
    
    /**
     * The order matters: Idle stops any running command, 0x10 flushes old FIFO content, the frame
     * is loaded, and only then does Transceive start, so it sends what is in the FIFO. Clearing
     * interrupts and setting up framing are left to the caller.
     */
    void cmd_transceive(byte[] data) {
        write(Register.Command, Command.Idle.getValue());
        write(Register.FIFOControl, 0x10);
        write(Register.FIFOData,data);
        write(Register.Command, Command.Transceive.getValue());
    }
    
    /**
     * Returns 1 when a two-byte answer to REQA came back, 0 otherwise.
     */
    private int iso14443a_REQA() {
        return iso14443a_WUPA_REQA(ISO14443A.REQA);
    }
    
    @SuppressWarnings("unused")
	private int iso14443a_WUPA() {
        return iso14443a_WUPA_REQA(ISO14443A.WUPA);
    }
    
    /**
     * 对IC卡进行帧负载为7个{@link ISO14443A#REQA}短帧或{@link ISO14443A#WUPA}短帧
     * @param instruction 注意这个值必须是{@link ISO14443A#REQA}或{@link ISO14443A#WUPA}<br>
                         因为这个函数内没有任何判断指令正确的代码
     * @return 1 REQA命令成功<br>
     *         0 REQA命令失败
     */
    private int iso14443a_WUPA_REQA(int instruction) {
        // 切换到Idle模式，但不清除任何现有数据
        write(Register.Command, Command.Idle.getValue());
        // 清空FIFO buffer
        // 这里是单字节的写操作，不需要发送多字节操作的指令
        write(Register.FIFOControl, 0x10);
        // 配置短帧，每帧7个bit
        write(Register.TxDataNum, 0x0F);
        // 配置CRC算法为13693（14443A）
        write(Register.TxCrcPreset, 0x18);
        write(Register.RxCrcCon, 0x18);
        write(Register.RxBitCtrl, 0x00);
        // 清空各中断并使能IRQ0 bit1(TxIRQ)&bit2(IdleIRQ)
        write(Register.IRQ0, 0x7F);
        write(Register.IRQ1, 0x7F);
        write(Register.IRQ0En, 0x06);
        write(Register.IRQ1En, 0x02);
        // 设置Timer0，在Tx结束5ms(相当于65536个Tx Timer clocks)后唤醒
        write(Register.T0Control, 0x11);
        // The reload value 0x03E8 is 1000 timer ticks. The high and low bytes are written
        // separately.
        write(Register.T0ReloadHi, 0x03);
        write(Register.T0ReloadLo, (byte) 0xE8);
        write(Register.T0CounterValHi, 0x03);
        write(Register.T0CounterValLo, (byte) 0xE8);
        // 尝试发送卡片请求帧
        // FIXME 还需要指定比特率
        byte[] send_req = {(byte) instruction};
        cmd_transceive(send_req);
        // 发送完后留点时间给卡片回复
        try {
            // The result is read after a fixed 5 ms wait rather than on an interrupt, so the
            // card's reply has to arrive within that window.
            Thread.sleep(5);
        }
        catch (InterruptedException e) {}
        // 复位CLRC663到Idle模式
        write(Register.Command, Command.Idle.getValue());
        // 读取中断寄存器，解析结果
        int irq0 = readRegister(Register.IRQ0);
        // 掩码0x06是TxIRQ或IdleIRQ被触发。两项都未触发表明结果无效
        if ((irq0 & 0x06) == 0) {
            // result is invalid.... sth happened bad
            return 0;
        }
        // A two-byte reply counts as the answer to the request; any other length is treated as no
        // Type A card.
        int[] b = readFIFO();
        if (b != null && b.length == 2) {
            // 有帧且收到的是两个字节
            return 1;
        }
        // unrecognized tag. 收到的不是对REQA/WUPA的两字节回复，不是TYPE A卡片
        return 0;
    }
    
    /**
     * 读取卡号
     * @return 一个存储UID的数组，前4个元素为UID，第5个为BCC。<br>
     *         如果读取失败，返回null
     */
    private int[] antiColl() {
        // REQA left TxDataNum at 0x0F for the 7-bit short frame; it is set to 0x08 here before
        // full bytes are sent.
        write(Register.TxDataNum, 0x08);
        // The interrupt flags left over from REQA are cleared, so the checks below see only this
        // exchange.
        write(Register.IRQ0, 0x7F);
        write(Register.IRQ1, 0x7F);
        // In ISO 14443A, 0x93 is the cascade level 1 select code and 0x20 is the NVB for two sent
        // bytes and no known UID bits. It asks the card for its level-1 UID plus the BCC.
        byte[] send_req = {(byte) 0x93, 0x20};
        cmd_transceive(send_req);
        int irq1 = 0;
        // This busy-polls IRQ1 until bit 0 or bit 6 is set, for at most 10 ms (Timer0 fires about
        // 5 ms after Tx), so a chip that never sets them cannot hold the polling thread.
        long deadline = System.currentTimeMillis() + 10;
        while ((irq1 & 0x01) == 0 && System.currentTimeMillis() < deadline) {
            irq1 = readRegister(Register.IRQ1);
            if ((irq1 & 0x40) != 0) {
                break;
            }
        }
        // Idle is set before reading, so the IRQ and FIFO state no longer change.
        write(Register.Command, Command.Idle.getValue());
        int irq0 = readRegister(Register.IRQ0);
        // This uses the same 0x06 mask on IRQ0 as the REQA check.
        if ((irq0 & 0x06) == 0) {
            // result is invalid....
            return null;
        }
        int[] b = readFIFO();
        if (b != null && b.length == 5) {
            // The fifth byte must be the XOR of the first four; for example, 0x01, 0x02, 0x03,
            // 0x04 needs a BCC of 0x04.
            int bcc = b[0] ^ b[1] ^ b[2] ^ b[3];
            if (bcc == b[4]) {
                // uid
                int[] ans = new int[4];
                for (int i = 0; i < ans.length; i++) {
                    ans[i] = b[i];
                }
                // The whole five-element array is returned, so callers get the BCC at index 4.
                return b;
            }
        }
        return null;
    }

}
