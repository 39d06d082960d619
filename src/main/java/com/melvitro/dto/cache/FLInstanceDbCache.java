/*
 * Finds a file location on disk for a SOP instance through per-series FLInstanceDbCacheItem
 * objects, which hold the candidate locations of each instance. With a full series scan the item
 * is shared through a static map keyed by series UID and is evicted by its own thread after a
 * period without use. Without it, a new item is built for the single instance and not stored. Once
 * the item is loaded, the instance's locations are checked on disk, with retries.
 * addToExistingSeries adds new instances to a series already in the map.
 */
package com.melvitro.dto.cache;

import com.melvitro.dto.base.FLTsxInstanceList;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.filelocation.FileLocationDto;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Category;

public class FLInstanceDbCache
{
    private static HashMap map=new HashMap();

    private static Category sysLog=Category.getInstance("spirit.archive.WADO");
    
    
    public static FLTsxInstanceListItem getFLTsxInstanceListItemFor(String seriesUID,String sopInstUid,boolean useFullSeriesScan,int cacheTime,String tsxList) throws Exception
    {
        FLInstanceDbCacheItem item=null;   
        
        sysLog.info("FLInstanceDbCache.getFLTsxInstanceListItemFor seriesUID:"+seriesUID+" / sopInstUid:"+sopInstUid+" / useFullSeriesScan:"+useFullSeriesScan+" / cacheTime:"+cacheTime);
        
        if( useFullSeriesScan==false )
        {
            // This item never enters the map, and its search() doesn't start the eviction thread,
            // so it is dropped after this call.
            item=new FLInstanceDbCacheItem(seriesUID,sopInstUid,useFullSeriesScan,cacheTime);
        }
        else
        {   
        
            synchronized( FLInstanceDbCache.map )
            {
                
                item=(FLInstanceDbCacheItem)FLInstanceDbCache.map.get(seriesUID); 
                if( item==null)
                {
                    sysLog.info("FLInstanceDbCache.getFLTsxInstanceListItemFor seriesUID not found in cache try to add :"+seriesUID);
                    item=new FLInstanceDbCacheItem( seriesUID,sopInstUid,useFullSeriesScan,cacheTime);
                    FLInstanceDbCache.map.put(seriesUID,item);
                }
                else
                {
                    sysLog.info("FLInstanceDbCache.getFLTsxInstanceListItemFor seriesUID found in cache :"+seriesUID);                
                }
            }
        }
        // touch() and search() run outside the map lock; search() is synchronized on the item and
        // loads only once.
        item.touch();
        item.search(tsxList);
        
        if( item.getMapFLTsxInstances()==null)
        {
            sysLog.info("FLInstanceDbCache.getFLTsxInstanceListItemFor item.getMapFLTsxInstances() == null for seriesUID :"+seriesUID+" return null");
			return null;
        }
        
        FLTsxInstanceList fLTsxInstanceList=(FLTsxInstanceList)item.getMapFLTsxInstances().get(sopInstUid);
         
        if(fLTsxInstanceList!=null && fLTsxInstanceList.size()!=0)
        {
            FLTsxInstanceListItem itemLocation=null;
            
            // 300 tries, with a 100 ms sleep after each miss, give about 30 seconds of waiting
            // before the exception below.
            int timeOut=300;
            
            // the file may not be on disk yet, retry every 100 ms
            for( int i=0 ; i<timeOut ; i++)
            {
            	itemLocation = getFlTsxInstListItem(fLTsxInstanceList, sopInstUid);

                if ( itemLocation != null )
                {
                	break;
                }

                Thread.sleep(100L);

                sysLog.info("FLInstanceDbCache, itemLocation for file '" + sopInstUid + "' is null, " +
                		"maybe file actual hold by DBFlusher, wait for file, try (" + i + " / " + timeOut + ")");
            }
            
            if( itemLocation==null)
            {
                throw new Exception("FLInstanceDbCache itemLocation for file '" + sopInstUid + "' is null after " + timeOut + " tries");
            }
            
            return itemLocation;
        }
        else
        {
            sysLog.info("FLInstanceDbCache.getFLTsxInstanceListItemFor sopInstUid "+sopInstUid+" not found in seriesCache seriesUID :"+seriesUID+" return null");  
        }	
        
        return null;
    	}
    
    /**
     * Returns the first location, in list order, whose file for this instance exists on disk, or
     * null if there is none.
     */
    private static FLTsxInstanceListItem getFlTsxInstListItem(FLTsxInstanceList fLTsxInstanceList, String sopInstUid) {
    FLTsxInstanceListItem itemLocation=null;
    for( int j=0; j<fLTsxInstanceList.size(); j++)
    {
        File file=fLTsxInstanceList.getLocation(j).getDto().toFile(sopInstUid);
        
        if(file.exists()==true )
        {
            itemLocation=fLTsxInstanceList.getLocation(j);
            break;
        }
        else
        {
            sysLog.info("FLInstanceDbCache ... file not found "+file.getAbsolutePath()+" \n try next location ...");
        }
    }
    return itemLocation;
	}


   public static FLTsxInstanceListItem addToExistingSeries(String seriesUID,String sopInstUid,String tsx,FileLocationDto fl) throws Exception
    {
        synchronized( FLInstanceDbCache.map )
        {
            FLInstanceDbCacheItem item=(FLInstanceDbCacheItem)FLInstanceDbCache.map.get(seriesUID); 
            
            if( item!=null )
            {
                // Only an instance not yet known is added; an existing entry is left as it is and
                // the method returns null, as it also does when the series isn't in the map.
                if (item.getMapFLTsxInstances().containsKey(sopInstUid) == false)
                {
                    item.touch();
                    sysLog.info("FLInstanceDbCache.addToExistingSeries sopInstUid " + sopInstUid + ", seriesUID :" + seriesUID+" ");  
                    FLTsxInstanceList inMap=new FLTsxInstanceList();
                    // The new list holds only the given location with the given tsx string, so
                    // later lookups for this instance check only that file.
                    FLTsxInstanceListItem itemFl=inMap.add(fl,tsx,0);
                    item.getMapFLTsxInstances().put(sopInstUid,inMap);
                    return itemFl;
                }
            }
        }
		return null;
    }

	public static void removeFromCache(String seriesUID)
	{
		synchronized( FLInstanceDbCache.map )
		{
			FLInstanceDbCache.map.remove(seriesUID);
		}
	}

}
