package IxsaZa;

/**
 * A contact input of a security interface. It is kept as a bistable button, so both the closing
 * and the opening of the contact are reported.
 */
public class SecurityButton extends Button
{
    public short mZoneNr;

    public SecurityButton(byte cen, String dname, short dnbr, boolean isOn, boolean isOff, short znnr, String znnm)
    {
        super(cen, dname, dnbr, true, true, true, false);
        mZoneNr = znnr;
    }
}
