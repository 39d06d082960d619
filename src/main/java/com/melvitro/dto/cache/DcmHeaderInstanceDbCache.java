/*
 * Returns header DTOs for SOP instances, either by asking DtoConnectUtil directly or through a
 * per-series DcmHeaderInstanceDbCacheItem kept in a static map keyed by series UID.
 */
package com.melvitro.dto.cache;

import com.melvitro.connect.DtoConnectUtil;
import com.melvitro.dto.instance.DcmHeaderDto;

import java.util.HashMap;

public class DcmHeaderInstanceDbCache
{
    private static HashMap map=new HashMap();

    
    public static DcmHeaderDto getDcmHaderInstance(String seriesUID,String sopInstUid,boolean useFullSeriesScan,int cacheTime) throws Exception
    {
            if (useFullSeriesScan==false )
            {
                DtoConnectUtil conU = new DtoConnectUtil();
                return conU.getDcmHeaderDto(sopInstUid);
            }
            
            
            // The item is created under the map lock but loaded outside it; search() is
            // synchronized on the item, so concurrent first callers for one series wait for one
            // load without blocking other series.
            DcmHeaderInstanceDbCacheItem item=null;
            
            synchronized( DcmHeaderInstanceDbCache.map )
            {
                item=(DcmHeaderInstanceDbCacheItem)DcmHeaderInstanceDbCache.map.get(seriesUID); 
                if( item==null)
                {
                    item=new DcmHeaderInstanceDbCacheItem( seriesUID,cacheTime);
                    DcmHeaderInstanceDbCache.map.put(seriesUID,item);
                }
            }
            item.touch();
            item.search();
            
            DcmHeaderDto dcmHeader=item.getDcmHeader(sopInstUid);
            if(dcmHeader==null)
                throw new Exception("DcmHeaderInstanceDbCache getDcmHaderInstance not found >"+sopInstUid );
            
            return dcmHeader;
    }


	public static void removeFromCache(String seriesUID)
	{
		synchronized( DcmHeaderInstanceDbCache.map )
		{
			DcmHeaderInstanceDbCache.map.remove(seriesUID);
		}
	}

}
