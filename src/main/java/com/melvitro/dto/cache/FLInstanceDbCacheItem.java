/*
 * Loads and holds, per SOP instance UID, the list of file locations of one series, built by
 * SeriesDto.getFLTsxInstanceMap from an ordered list of tsx strings. In full-scan mode the whole
 * series is read, and the item is also the thread that removes it from FLInstanceDbCache after
 * holdInCacheTime ms without a touch. Otherwise only the one instance is queried and no thread
 * runs.
 */
package com.melvitro.dto.cache;

import com.melvitro.connect.DtoConnectUtil;
import com.melvitro.dto.series.SeriesDto;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Category;

public class FLInstanceDbCacheItem extends Thread
{
    private long lastTouched=System.currentTimeMillis();
    
    private long holdInCacheTime=5000L;
 
    private HashMap mapFLTsxInstances=new HashMap();
    
    private String seriesUID;
	private boolean useFullSeriesScan;
	private String instanceUid;
	private boolean isInit=false;
    
    private Category sysLog=Category.getInstance("spirit.archive.WADO");
    
   public FLInstanceDbCacheItem( String seriesUID,String instanceUid,boolean useFullSeriesScan,int cacheTime)
   {
       super();
       this.seriesUID=seriesUID;
       this.instanceUid=instanceUid;
       this.useFullSeriesScan=useFullSeriesScan;
       this.holdInCacheTime=cacheTime;
   }

      
    public HashMap getMapFLTsxInstances()
	{
        return this.mapFLTsxInstances;
	}

    
    public void touch()
    {
        this.lastTouched=System.currentTimeMillis();
    }
    
    public void run()
    {
        while(true)
        {    
			try
			{
				Thread.sleep(this.holdInCacheTime);
						
				if( this.lastTouched+this.holdInCacheTime < System.currentTimeMillis() )
				{
					sysLog.info("FLInstanceDbCacheItem remove inactive series :"+this.seriesUID+", cacheTime :"+this.holdInCacheTime);
					FLInstanceDbCache.removeFromCache(this.seriesUID);
					return;
				}
			}
			catch(InterruptedException e)
			{
				// An interrupt is logged and the item keeps waiting; it ends only through
				// eviction.
				this.sysLog.warn("FLInstanceDbCacheItem interrupted series :"+this.seriesUID);
				
			}
		}
    }
    
    
    
    public synchronized void search( String tsxList ) throws Exception
    {
        if(this.isInit)
            return;
        
        DtoConnectUtil connectUtil = new DtoConnectUtil();
        
        ArrayList arrayListSerieses=connectUtil.getReducedSerFLInstance(this.seriesUID,this.useFullSeriesScan ? null : this.instanceUid);
                
        // If no series is found, isInit stays false and the map stays the empty one from
        // construction, so the next search() queries again.
        if ( arrayListSerieses.size() > 0)
        {
            SeriesDto serDto=(SeriesDto)arrayListSerieses.get(0);
                		
            ArrayList listTsxOrder=new ArrayList();
            
            // get tsx order 
            if( tsxList!=null)
            {
                // Duplicates are dropped while the first-seen order is kept, and the two fixed
                // values below are appended only if missing; "A,B,A" becomes A, B and then the two
                // fixed entries.
                String[] tsxs=tsxList.split(",");
                
                for ( int i=0 ; i< tsxs.length ; i++ )
                {
                    if( listTsxOrder.contains(tsxs[i] )==false)
                            listTsxOrder.add(tsxs[i] );
                }
            }
           
            if ( listTsxOrder.contains("1.2.840.10008.1.2.1") == false)
            {
                listTsxOrder.add("1.2.840.10008.1.2.1");
            }
            
            if ( listTsxOrder.contains("1.2.840.10008.1.2") == false)
            {
                listTsxOrder.add("1.2.840.10008.1.2");
            }
            
            
            this.mapFLTsxInstances=serDto.getFLTsxInstanceMap(listTsxOrder,"1.2.840.10008.1.2.4.70",true);	
        
            this.isInit=true;
            
            // Only full-scan items are stored in the map, so only they need the eviction thread;
            // isInit ensures start() is reached once.
            if( this.useFullSeriesScan==true)
                this.start();
        }
    }
    
 }
