/*
 * Drives a three-channel colour device through the output sets added with types 'r', 'g' and 'b',
 * keeping the last level sent to each channel and a preset that records their ratio. Do forwards
 * the command when the address belongs to another central unit; otherwise it dispatches to On, Off
 * or Toggle and calls UpdateParents only if a level changed. On works out a fade per channel from
 * the opt nibbles and the size of each change, then sends all three outputs. Dim steps, DimToggle
 * and colour cycling build new triples from the stored levels and presets, while ChildChanged
 * pulls levels back from the outputs.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.awt.Color;

public class RGBFnc extends TTDevice {
    /**
     * Set only by AddFncSet and dereferenced without a null check in On, Off and ChildChanged, so
     * all three sets must be added before any command reaches this device.
     */
    OptFncSet mRood;
    OptFncSet mGroen;
    OptFncSet mBlauw;
    /**
     * Last level sent to or read from each channel; Do and DimToggle compare these before and
     * after a command to decide whether to notify parents.
     */
    byte mLastRval = (byte) 0;
    byte mLastGval = (byte) 0;
    byte mLastBval = (byte) 0;
    /**
     * Channel ratio as percentages of the largest channel; after SaveLastPreset the largest is
     * exactly 100, which the dim steps use to pick the leading channel.
     */
    byte mLastRpreset = (byte) 100;
    byte mLastGpreset = (byte) 100;
    byte mLastBpreset = (byte) 100;

    public RGBFnc(String dname, short dnbr, byte cen) {
        this.name = dname;
        this.adr = new TTAddress(cen, TTDevs.RGB, dnbr);
    }

    /**
     * Returns true even for an unknown type, which is only logged; the cast means a set that is
     * not an OptFncSet throws ClassCastException.
     */
    public boolean AddFncSet(TTFncSet fs, char type) {
        if (type == 'r') {
            this.mRood = (OptFncSet) fs;
        } else if (type == 'g') {
            this.mGroen = (OptFncSet) fs;
        } else if (type == 'b') {
            this.mBlauw = (OptFncSet) fs;
        } else {
            TDSMain.cu.log.Log(2, new StringBuffer().append("Could not add functionset to RGB function, type = ").append(type).append(", RGB function = ").append(this.name).toString());
        }
        return true;
    }

    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        // A device owned by another central unit is only forwarded; local levels stay as they are
        // and no parent update is sent here.
        if (this.adr.centrale != TDSMain.cu.cpu) {
            TDSMain.cu.log.Log(5, new StringBuffer().append(" Activate device ").append(this.adr.fnc).append(":").append(this.adr.number).append("  on central unit ").append(this.adr.centrale).toString());
            ((Centrale) TDSMain.cu.centrales.get(new Integer(this.adr.centrale))).Do(this.adr, cmd, act, lvl, opt, data);
            return true;
        }
        // Snapshot taken before dispatch so the change check below can tell whether any channel
        // moved.
        byte rlast = this.mLastRval;
        byte glast = this.mLastGval;
        byte blast = this.mLastBval;
        boolean result = false;
        // Commands 0 and 6 switch off, 1 and 2 toggle, and 5, 7 and 255 switch on unless lvl is 0,
        // which becomes an off with command 0; 3 and 9 return false without notifying.
        switch (cmd) {
            case 0:
            case 6:
                result = Off(cmd, act, lvl, opt, data);
                break;
            case 1:
            case 2:
                result = Toggle(act, lvl, opt, data);
                break;
            case 3:
                return false;
            case 5:
            case 7:
            case 255:
                if (lvl != (byte) 0) {
                    result = On(cmd, act, lvl, opt, data);
                    break;
                }
                result = Off((byte) 0, act, lvl, opt, data);
                break;
            case 9:
                return false;
            default:
                TDSMain.cu.log.Log(2, new StringBuffer().append("Device ").append(this.name).append("Wrong command: ").append(cmd).toString());
                return false;
        }
        // A command that leaves all three levels unchanged sends no update.
        if (!(rlast == this.mLastRval && glast == this.mLastGval && blast == this.mLastBval)) {
            UpdateParents(GenCons.UPDATE_STATE);
        }
        return result;
    }

    /**
     * Only actions 2 and 17 do anything. Action 2 passes the data through
     * Dimmer.ConvertDimValToPerc and stores a new preset; action 17 uses the bytes as they are and
     * keeps the preset, which is how the dim steps keep the colour ratio.
     */
    protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        byte r;
        byte g;
        byte b;
        byte fade = (byte) 0;
        switch (act) {
            case (byte) 2:
            case (byte) 17:
                r = (byte) 0;
                g = (byte) 0;
                b = (byte) 0;
                if (act == (byte) 2) {
                    try {
                        r = (byte) Dimmer.ConvertDimValToPerc(data[0]);
                        g = (byte) Dimmer.ConvertDimValToPerc(data[1]);
                        b = (byte) Dimmer.ConvertDimValToPerc(data[2]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        TDSMain.cu.log.Log(2, "Error in RGB On function, data not correct");
                        return false;
                    } catch (NullPointerException ee) {
                        TDSMain.cu.log.Log(2, "Error in RGB On function, no data present");
                        return false;
                    }
                    SaveLastPreset(r, g, b);
                } else {
                    r = data[0];
                    g = data[1];
                    b = data[2];
                }
                // fade time for switching off is in the high nibble of opt
                if (r <= (byte) 0 && g <= (byte) 0 && b <= (byte) 0) {
                    fade = (byte) ((opt & 240) >> 4);
                } else {
                    fade = (byte) (opt & 15);
                }
                // Absolute size of each channel's step, used to scale the fade so that larger
                // steps get a smaller rate value.
                int r_dif = this.mLastRval - r;
                if (r_dif < 0) {
                    r_dif *= -1;
                }
                int g_dif = this.mLastGval - g;
                if (g_dif < 0) {
                    g_dif *= -1;
                }
                int b_dif = this.mLastBval - b;
                if (b_dif < 0) {
                    b_dif *= -1;
                }
                // Levels are stored before the outputs are driven, so they hold the requested
                // values even if an output reports failure.
                this.mLastBval = b;
                this.mLastGval = g;
                this.mLastRval = r;
                int fg = 0;
                int fb = 0;
                int fr = 0;
                if (r_dif != 0) {
                    // For fade 5 and a red step from 0 to 50, fr = 500 / 50 = 10; a step of 20
                    // gives 25, which is clamped to 15 below. An unchanged channel keeps 0.
                    fr = (fade * 100) / r_dif;
                }
                if (g_dif != 0) {
                    fg = (fade * 100) / g_dif;
                }
                if (b_dif != 0) {
                    fb = (fade * 100) / b_dif;
                }
                // the same fade rate goes into both nibbles
                if (fr > 15) {
                    fr = 15;
                }
                // For fr = 10 this gives 0xAA.
                byte fr2 = (byte) (fr << 4 | fr);
                if (fg > 15) {
                    fg = 15;
                }
                byte fg2 = (byte) (fg << 4 | fg);
                if (fb > 15) {
                    fb = 15;
                }
                byte fb2 = (byte) (fb << 4 | fb);
                boolean on = true;
                // Every channel is sent even after one fails; any failure makes the result false.
                synchronized (this) {
                    if (!this.mRood.mOutp.Do(cmd, (byte) 2, r, fr2)) {
                        on = false;
                    }
                    if (!this.mGroen.mOutp.Do(cmd, (byte) 2, g, fg2)) {
                        on = false;
                    }
                    if (!this.mBlauw.mOutp.Do(cmd, (byte) 2, b, fb2)) {
                        on = false;
                    }
                }
                return on;
            default:
                return false;
        }
    }

    /**
     * Zeroes the stored levels before passing the command through to each output unchanged; the
     * presets are left alone so DimToggle can bring the last colour back.
     */
    protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        boolean of = true;
        synchronized (this) {
            this.mLastBval = (byte) 0;
            this.mLastGval = (byte) 0;
            this.mLastRval = (byte) 0;
            if (!this.mRood.mOutp.Do(cmd, act, lvl, opt)) {
                of = false;
            }
            if (!this.mGroen.mOutp.Do(cmd, act, lvl, opt)) {
                of = false;
            }
            if (!this.mBlauw.mOutp.Do(cmd, act, lvl, opt)) {
                of = false;
            }
        }
        return of;
    }

    protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data) {
        synchronized (this) {
            // If the requested triple, after conversion, equals the current levels the device goes
            // off; any other triple is sent as an on with command 255.
            if (Dimmer.ConvertDimValToPerc(data[0]) == this.mLastRval && Dimmer.ConvertDimValToPerc(data[1]) == this.mLastGval && Dimmer.ConvertDimValToPerc(data[2]) == this.mLastBval) {
                return Off((byte) 0, act, lvl, opt, data);
            }
            return On(255, act, lvl, opt, data);
        }
    }

    private void SaveLastPreset(byte r, byte g, byte b) {
        // Starts with blue and is replaced by red or green when that channel is at least as large
        // as both others, so ties favour red, then green.
        double max = b;
        if (r >= g && r >= b) {
            max = r;
        } else if (g >= r && g >= b) {
            max = g;
        }
        // An all-zero colour resets every preset to 100 so a later DimToggle still has something
        // to switch on to.
        if (max == 0.0d) {
            this.mLastBpreset = (byte) 100;
            this.mLastGpreset = (byte) 100;
            this.mLastRpreset = (byte) 100;
            return;
        }
        // Each channel becomes a percentage of the largest, so the largest becomes the 100 that
        // the dim steps look for. For example, 40, 80, 20 gives presets 50, 100, 25.
        r = (byte) Math.round((float) ((r * 100) / max));
        g = (byte) Math.round((float) ((g * 100) / max));
        b = (byte) Math.round((float) ((b * 100) / max));
        this.mLastRpreset = r;
        this.mLastGpreset = g;
        this.mLastBpreset = b;
    }

    /**
     * The leading channel is the first with preset 100, checked red, green, then blue. It rises by
     * 10, capped at 100, and the others follow their preset. With presets 50, 100, 25 and green at
     * 40, green becomes 50, red round(25.0) = 25 and blue round(12.5) = 13. Action 17 keeps the
     * preset, and opt 49 gives a low nibble of 1 and a high nibble of 3.
     */
    public void DimStepUp() {
        int Rnew;
        int Gnew;
        int Bnew;
        if (this.mLastRpreset == (byte) 100) {
            if (this.mLastRval == (byte) 100) {
                // Already at full level, so no command is sent.
                return;
            }
            double rood = this.mLastRval + 10;
            if (rood > 100.0d) {
                rood = 100.0d;
            }
            Gnew = (int) Math.round((this.mLastGpreset * rood) / 100.0d);
            Bnew = (int) Math.round((this.mLastBpreset * rood) / 100.0d);
            Rnew = (int) rood;
        } else if (this.mLastGpreset == (byte) 100) {
            if (this.mLastGval == (byte) 100) {
                return;
            }
            double groen = this.mLastGval + 10;
            if (groen > 100.0d) {
                groen = 100.0d;
            }
            Rnew = (int) Math.round((this.mLastRpreset * groen) / 100.0d);
            Bnew = (int) Math.round((this.mLastBpreset * groen) / 100.0d);
            Gnew = (int) groen;
        } else {
            if (this.mLastBval == (byte) 100) {
                return;
            }
            double blauw = this.mLastBval + 10;
            if (blauw > 100.0d) {
                blauw = 100.0d;
            }
            Rnew = (int) Math.round((this.mLastRpreset * blauw) / 100.0d);
            Gnew = (int) Math.round((this.mLastGpreset * blauw) / 100.0d);
            Bnew = (int) blauw;
        }
        Do(255, (byte) 17, GenCons.LVLON, (byte) 49, new byte[]{(byte) Rnew, (byte) Gnew, (byte) Bnew});
    }

    /**
     * Mirror of DimStepUp, lowering the leading channel by 10 with a floor of 0. A step that
     * reaches 0 on every channel makes On take its fade from the high nibble of opt.
     */
    public void DimStepDown() {
        int Rnew;
        int Gnew;
        int Bnew;
        if (this.mLastRpreset == (byte) 100) {
            // Already off, so nothing is sent.
            if (this.mLastRval == (byte) 0) {
                return;
            }
            double rood = this.mLastRval - 10;
            if (rood < 0.0d) {
                rood = 0.0d;
            }
            Gnew = (int) Math.round((this.mLastGpreset * rood) / 100.0d);
            Bnew = (int) Math.round((this.mLastBpreset * rood) / 100.0d);
            Rnew = (int) rood;
        } else if (this.mLastGpreset == (byte) 100) {
            if (this.mLastGval == (byte) 0) {
                return;
            }
            double groen = this.mLastGval - 10;
            if (groen < 0.0d) {
                groen = 0.0d;
            }
            Rnew = (int) Math.round((this.mLastRpreset * groen) / 100.0d);
            Bnew = (int) Math.round((this.mLastBpreset * groen) / 100.0d);
            Gnew = (int) groen;
        } else {
            if (this.mLastBval == (byte) 0) {
                return;
            }
            double blauw = this.mLastBval - 10;
            if (blauw < 0.0d) {
                blauw = 0.0d;
            }
            Rnew = (int) Math.round((this.mLastRpreset * blauw) / 100.0d);
            Gnew = (int) Math.round((this.mLastGpreset * blauw) / 100.0d);
            Bnew = (int) blauw;
        }
        Do(255, (byte) 17, GenCons.LVLON, (byte) 49, new byte[]{(byte) Rnew, (byte) Gnew, (byte) Bnew});
    }

    /**
     * Calls On and Off directly instead of through Do, so it holds the lock itself and does its
     * own change check before notifying. When all levels are zero it switches on to the stored
     * presets with action 17, which leaves the presets intact; otherwise it switches off.
     */
    public void DimToggle() {
        synchronized (this) {
            byte rlast = this.mLastRval;
            byte glast = this.mLastGval;
            byte blast = this.mLastBval;
            if (this.mLastRval == (byte) 0 && this.mLastGval == (byte) 0 && this.mLastBval == (byte) 0) {
                On(255, (byte) 17, GenCons.LVL100, (byte) 49, new byte[]{this.mLastRpreset, this.mLastGpreset, this.mLastBpreset});
            } else {
                Off((byte) 0, (byte) 2, (byte) 0, (byte) 49, new byte[]{(byte) 0, (byte) 0, (byte) 0});
            }
            if (!(rlast == this.mLastRval && glast == this.mLastGval && blast == this.mLastBval)) {
                UpdateParents(GenCons.UPDATE_STATE);
            }
        }
    }

    public void NextColor() {
        // lengte counts the filled entries before the first null; only those take part in cycling.
        if (Globals.mColors.length == 0) {
            return;
        }
        int lengte;
        int index = -1;
        for (lengte = 0; lengte < Globals.mColors.length && Globals.mColors[lengte] != null; lengte++) {
        }
        // The last filled entry is never searched, so index + 1 stays inside the filled part. With
        // three colours, a match on entry 1 sends entry 2, while a current colour equal to entry 2
        // or to none of them leaves index at -1 and sends entry 0, wrapping round.
        for (int i = 0; i < lengte - 1; i++) {
            Color c = Globals.mColors[i];
            if (c == null) {
                break;
            } else if (IsState(new ExtFncSet(this, (byte) 2, (byte) 0, (byte) 0, new byte[]{(byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue()}), false)) {
                index = i;
                break;
            }
        }
        Color c2 = Globals.mColors[index + 1];
        Do(255, (byte) 2, GenCons.LVLON, (byte) 49, new byte[]{(byte) c2.getRed(), (byte) c2.getGreen(), (byte) c2.getBlue()});
    }

    public void PrevColor() {
        if (Globals.mColors.length == 0) {
            return;
        }
        int lengte = 0;
        while (lengte < Globals.mColors.length && Globals.mColors[lengte] != null) {
            lengte++;
        }
        int index = lengte;
        // Searches downward and stops above entry 0. With three colours, a match on entry 2 sends
        // entry 1, while a match on entry 0 or no match leaves index at lengte and sends the last
        // filled entry.
        for (int i = lengte - 1; i >= 1; i--) {
            Color c = Globals.mColors[i];
            if (c == null) {
                break;
            } else if (IsState(new ExtFncSet(this, (byte) 2, (byte) 0, (byte) 0, new byte[]{(byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue()}), false)) {
                index = i;
                break;
            }
        }
        Color c2 = Globals.mColors[index - 1];
        Do(255, (byte) 2, GenCons.LVLON, (byte) 49, new byte[]{(byte) c2.getRed(), (byte) c2.getGreen(), (byte) c2.getBlue()});
    }

    /**
     * Reads each output's state back into the stored levels; if any differed, the preset is
     * recomputed from those real levels and parents are told with the child-changed flag.
     */
    public void ChildChanged() {
        synchronized (this) {
            boolean changed = false;
            if (this.mLastRval != this.mRood.mOutp.toestand) {
                changed = true;
                this.mLastRval = this.mRood.mOutp.toestand;
            }
            if (this.mLastGval != this.mGroen.mOutp.toestand) {
                changed = true;
                this.mLastGval = this.mGroen.mOutp.toestand;
            }
            if (this.mLastBval != this.mBlauw.mOutp.toestand) {
                changed = true;
                this.mLastBval = this.mBlauw.mOutp.toestand;
            }
            if (changed) {
                SaveLastPreset(this.mLastRval, this.mLastGval, this.mLastBval);
                UpdateParents(GenCons.UPDATE_CHILDCHANGED);
            }
        }
    }

    public boolean IsState(TTFncSet fs, boolean FromButton) {
        synchronized (this) {
            // For the dim actions the answer depends only on the inherited toestand being above
            // zero, not on the three channel levels.
            if (!(fs.mAct == Actions.DIMUPDOWN || fs.mAct == Actions.DIMDOWN || fs.mAct == Actions.DIMUP)) {
                if (fs instanceof ExtFncSet) {
                    try {
                        boolean result = true;
                        // Each data byte is converted and compared with the stored level; any
                        // exception, such as data shorter than three bytes, counts as not in that
                        // state.
                        if (Dimmer.ConvertDimValToPerc(((ExtFncSet) fs).mData[0]) != this.mLastRval) {
                            result = false;
                        } else if (Dimmer.ConvertDimValToPerc(((ExtFncSet) fs).mData[1]) != this.mLastGval) {
                            result = false;
                        } else if (Dimmer.ConvertDimValToPerc(((ExtFncSet) fs).mData[2]) != this.mLastBval) {
                            result = false;
                        }
                        return result;
                    } catch (Exception e) {
                        return false;
                    }
                }
                // Any other set type that is not a dim action never matches.
                return false;
            } else if (this.toestand > (byte) 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean IsNotState(TTFncSet fs) {
        // A set that is not an ExtFncSet always counts as not in the state, but malformed data
        // gives false here too.
        if (fs instanceof ExtFncSet) {
            try {
                boolean result = false;
                if (Dimmer.ConvertDimValToPerc(((ExtFncSet) fs).mData[0]) != this.mLastRval) {
                    result = true;
                } else if (Dimmer.ConvertDimValToPerc(((ExtFncSet) fs).mData[1]) != this.mLastGval) {
                    result = true;
                } else if (Dimmer.ConvertDimValToPerc(((ExtFncSet) fs).mData[2]) != this.mLastBval) {
                    result = true;
                }
                return result;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a nine-byte report: marker, central unit, function, number high and low byte, error
     * flag, then the three levels, each used as an index into Dimmer.PercTo255.
     */
    public byte[] GetCCTOutputReport(byte info) {
        byte[] mess = new byte[9];
        mess[0] = GuiConnection.CCTEOR;
        mess[1] = this.adr.centrale;
        mess[2] = this.adr.fnc;
        mess[3] = (byte) ((this.adr.number & 65280) >> 8);
        mess[4] = (byte) (this.adr.number & 255);
        mess[5] = this.mError;
        mess[6] = (byte) Dimmer.PercTo255[this.mLastRval];
        mess[7] = (byte) Dimmer.PercTo255[this.mLastGval];
        mess[8] = (byte) Dimmer.PercTo255[this.mLastBval];
        return mess;
    }

    protected void UpdateParents(short Set) {
        // Logging is skipped when the runtime class is FbButton or Clock; updates flagged ETHERNET
        // or ERROR are not logged either, unless they also carry the child-changed flag.
        if (!(getClass().equals(FbButton.class) || getClass().equals(Clock.class))) {
            if ((Set & GenCons.UPDATE_CHILDCHANGED) == GenCons.UPDATE_CHILDCHANGED) {
                TDSMain.cu.log.Log(5, new StringBuffer().append("Set from ChildChanged ").append(getClass().getSimpleName()).append(" ").append(this.adr.number).append(" (").append(this.name).append(") to R = ").append(this.mLastRval).append(", G = ").append(this.mLastGval).append(", B = ").append(this.mLastBval).toString());
            } else if (!((Set & GenCons.UPDATE_ETHERNET) == GenCons.UPDATE_ETHERNET || (Set & GenCons.UPDATE_ERROR) == GenCons.UPDATE_ERROR)) {
                TDSMain.cu.log.Log(5, new StringBuffer().append("Set ").append(getClass().getSimpleName()).append(" ").append(this.adr.number).append(" (").append(this.name).append(") to R = ").append(this.mLastRval).append(", G = ").append(this.mLastGval).append(", B = ").append(this.mLastBval).toString());
            }
        }
        // The central-unit report, the server push and the update queue run for every flag set,
        // whether or not anything was logged.
        UpdateCentralUnits();
        // A GUI message is pushed only when a server manager exists and has at least one
        // connection.
        if (!(TDSMain.cu.mServerMan == null || TDSMain.cu.mServerMan.mConnections.size() <= 0)) {
            TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, (byte) 0));
        }
        TDSUpdateQueue.push(this);
    }
}
