/*
 * Checks RSA-signed activation codes against a public key built once in the constructor, and keeps
 * the accepted ones in a list. Callers then check licences out and back in by TDS number.
 * AddLicentie must run before CheckOutLicentie can succeed, and ClearDranelia empties the list.
 */
package Dranelia;

import Communication.Base64;
import Main.TDSMain;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Deze class beheert de activatiecodes die voor een project ingevoerd kunnen worden
 */
public class LicentieManager{
	private RSAPublicKey mKey;	//<! publieke sleutel
	private ArrayList mDranelia=new ArrayList();//<! Collection of licencties
	/**
	 * Maak de LicentieManager aan voor de boel
	 */
	public LicentieManager(){
		try{
			String keystring="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDTAS5ft5GvCG8TOqZlLOh5hKvNz1YmvnRKANQETFXZJu0sSIdXVAymT/Ik2jTj7aN8TPLVW4rLBT9eJUhjWGSQjqXnFL2D83VmWf6tGbVtk7iaAg2AeGtKPu1glrOAE5H02einT0h+rVAN6PlUYEIKCmZWDsQ2P/uJcYj7SBTUOwIDAQAB";
			byte[] keybytes= Base64.decode(keystring);
			// If decoding or key creation throws, the exception is swallowed and mKey stays null,
			// so initVerify in AddLicentie then throws and its stack trace is printed.
			mKey=(RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keybytes));
		}catch(Exception e){}
	}
	/**
	 * Voeg een licentie toe voor deze centrale
	 */
	public void AddLicentie(String liccode,String signature){
		try{
			// The code is split on slashes into at least six fields: central type, TDS number,
			// licence, serial number, version and count. Fewer fields or a non-numeric count throw
			// and are caught below.
			String[] codes=liccode.split("/");
			String centrale=codes[0];
			String tdsnr=codes[1];
			String lic=codes[2];
			String serienr=codes[3];
			String version=codes[4];
			int number=Integer.parseInt(codes[5]);
			if(serienr.equals(TDSMain.cu.mSerieNummer)&&centrale.equals(TDSMain.cu.mType)){
				Signature rsa=Signature.getInstance("SHA1withRSA");
				rsa.initVerify(mKey);
				rsa.update(liccode.getBytes("ascii"));
				// The signature covers the whole code string as ASCII bytes, so changing any field
				// makes verification fail.
				if(rsa.verify(Base64.decode(signature))){
					TTLicentie license=new TTLicentie(tdsnr,version,number,liccode);
					// A licence that is already present, as decided by TTLicentie's equals, is not
					// added again, but the "added" line is still logged.
					if(!mDranelia.contains(license)){
						mDranelia.add(license);
					}
					TDSMain.cu.log.Log(4,"license added for code: "+liccode);
				}else TDSMain.cu.log.Log(4,"Invalid Activation code for: "+liccode);
			}else TDSMain.cu.log.Log(4,"License found for other central unit (Serialnr = " +serienr+", Central unit type = "+centrale);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Haal een licentie op
	 */
	public boolean CheckOutLicentie(String tds){
		// Tries each licence with a matching TDS number in list order, stops at the first whose
		// CheckOutLicentie returns true, and returns false if none does.
		for(int i=0;i<mDranelia.size();i++){// voor bekende dranelia
			TTLicentie lic=(TTLicentie)mDranelia.get(i);
			if(lic.mTDSnr.equals(tds)){
				if(lic.CheckOutLicentie()){
					TDSMain.cu.log.Log(4,"License Used for: "+tds);
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Geef een licentie terug
	 */
	public void CheckInLicentie(String tds){
		// Returns at the first matching licence that accepts the check-in, and no failed check-in
		// is reported to the caller.
		for(int i=0;i<mDranelia.size();i++){// voor bekende dranelia
			TTLicentie lic=(TTLicentie)mDranelia.get(i);
			if(lic.mTDSnr.equals(tds)){
				if(lic.CheckInLicentie()){
					TDSMain.cu.log.Log(4,"License freed for: "+tds);
					return;
				}
			}
		}
	}
	public void ClearDranelia(){
		mDranelia.clear();
	}
}
