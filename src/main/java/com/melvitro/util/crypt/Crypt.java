/*
 * Transforms a dataset either by anonymizing it through DatasetEncrypter or by pseudonymizing it
 * through DatasetPseudonymization, as chosen by the constructor flag. cryptData logs the call and
 * returns the library's result.
 */
package com.melvitro.util.crypt;

import com.spirit.exchange.anonymization.DatasetEncrypter;
import com.spirit.exchange.anonymization.DatasetPseudonymization;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.dcm4che.data.Dataset;

public class Crypt{
   private boolean isAnonymize = true; 
   private DatasetEncrypter anonym = new DatasetEncrypter();
   private DatasetPseudonymization pseudo = new DatasetPseudonymization();
    
   public Crypt(boolean isAnonymize){
	   this.isAnonymize = isAnonymize;
   }
      
   public Dataset cryptData(Dataset ds, ArchiveLogMessage log) throws Exception{
	   log.addInfo("Crypt.cryptData");
	   // The flag is set only in the constructor, so every call on one Crypt object takes the same
	   // branch.
	   if(isAnonymize){
		   return anonymize(ds);
	   }else{
		   return pseudonymize(ds);
	   }
   }
   
   private Dataset anonymize(Dataset original) throws Exception {
	   return anonym.encryptDataset(original, true, null);
  }

  private Dataset pseudonymize(Dataset original) {
	  	 return pseudo.pseudonymizeDataset(original, null);
   }
}
