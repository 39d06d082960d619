/*
 * Holds the header DTOs of one series, keyed by SOP instance UID, and is also the thread that
 * removes that series from DcmHeaderInstanceDbCache once it goes unused. search() fills the map
 * through DtoConnectUtil on its first successful call and then starts the thread. touch() records
 * each use, and run() checks that time every holdInCacheTime ms.
 */
package com.melvitro.dto.cache;

import com.melvitro.connect.DtoConnectUtil;
import com.melvitro.dto.instance.DcmHeaderDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.series.SeriesDto;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Category;

public class DcmHeaderInstanceDbCacheItem extends Thread
{
    private long lastTouched=System.currentTimeMillis();
    
    private long holdInCacheTime=5000L;
 
    private String seriesUID;
    private boolean isInit=false;

    private HashMap mapSeriesDcmHeader=new HashMap();
    
    private Category sysLog=Category.getInstance("spirit.archive.WADO");
    
   public DcmHeaderInstanceDbCacheItem( String seriesUID,int cacheTime)
   {
       super();
       this.seriesUID=seriesUID;
       this.holdInCacheTime=cacheTime;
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
            
                // An item is dropped only after a full idle period: with cacheTime 5000 and a
                // touch at t=0, the check at t=5000 finds 5000<5000 false and keeps it, and the
                // check at t=10000 removes it unless it was touched again.
                if( this.lastTouched+this.holdInCacheTime<System.currentTimeMillis() )
                {
                    sysLog.info("DcmHeaderInstanceDbCacheItem remove inactive series :"+this.seriesUID+", cacheTime :"+this.holdInCacheTime);
                    DcmHeaderInstanceDbCache.removeFromCache(this.seriesUID);
                    return;
                }
            }
            catch(InterruptedException e)
            {
                // An interrupt does not stop eviction; the loop just sleeps again.
                e.printStackTrace();
            }
        }
    }
    
    
    
    public synchronized void search( ) throws Exception
    {
        if(this.isInit==true)
            return;
        
        DtoConnectUtil conU = new DtoConnectUtil();
        
        ArrayList listSer=conU.getReducedSerInstanceHeaders(this.seriesUID);
        
        
        for( int i=0 ; i< listSer.size() ; i++)
        {
            SeriesDto ser=(SeriesDto)listSer.get(i);
            ArrayList listIn=ser.getInstances();
            
            for( int j=0 ; j< listIn.size() ; j++)
            {
                InstanceDto instD=(InstanceDto)listIn.get(j);
                this.mapSeriesDcmHeader.put(instD.getSopInstanceUID(),instD.getDcmHeader());
            }
        }
     

        this.isInit=true;
        // isInit guards this call, so start() runs once per item; if loading throws before this
        // point, isInit stays false and the next search() tries again.
        this.start();
    }
    
    
    public DcmHeaderDto getDcmHeader( String sopInstanceUID )
    {
        return (DcmHeaderDto)this.mapSeriesDcmHeader.get(sopInstanceUID);
    }
    
 }
