/*
 * Keeps an in-memory copy of every package's rule sets, indexed by package name, rule set id and
 * UUID, and keeps copies on cluster nodes in step through a distributed topic. The constructor
 * fills the cache inside a transaction and subscribes to the topic. Local edits go through
 * updateCache, which changes all three indexes and queues a message on the publisher thread.
 * onMessage applies another node's change without broadcasting it again. With bean-managed
 * concurrency the container adds no locking, so synchronized methods serialize writers while
 * readers go straight to the concurrent maps.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.neptune.cluster.Cluster;
import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.service.ITopicMessageListener;
import com.ericsson.neptune.clustermgmt.service.ClusterConstant;
import com.hazelcast.core.HazelcastInstance;
import com.sysavio.cms.rules.service.category.IPackageManager;
import com.sysavio.cms.rules.service.category.IRuleManagerCache;
import com.sysavio.cms.rules.service.category.TreRuleSetCachable;
import com.sysavio.marvin.udt.TrePackage;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.watchpoint.pmm.util.DistributedTopic;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * This is a cached object use for runtime and caching a set of Marvin RuleSets.
 */

@Singleton
@ConcurrencyManagement (value = ConcurrencyManagementType.BEAN)
@Local(IRuleManagerCache.class)
@DependsOn("Neptune:service=com.sysavio.neptune.clustermgmt.service.IClusterConfigurationService")
public class RuleManagerCache implements IRuleManagerCache, ITopicMessageListener<UpdateRulesCacheMessage> 
{
    // Topic name given to DistributedTopic; this node publishes its rule changes on it and
    // subscribes to it in the constructor.
    private static final String DISTRIBUTED_RULES_TOPIC_NAME = "DistributedRulesTopic";

    // Rule set list per package name; list position is the order that reSyncOrder writes back into
    // each entry after a delete.
    private Map<String, List<TreRuleSetCachable>> rulesByPackage;
    // updateCache and loadCacheHelper put the same cachable object here, in rulesByUuid and in the
    // package list.
    private Map<Integer, TreRuleSetCachable> rulesById;
    private Map<String, TreRuleSetCachable> rulesByUuid;
    
    private final static Logger logger = Logger.getLogger(RuleManagerCache.class);
    private TransactionManager transactionManager ;
    private IPackageManager packageManager;
    private DistributedTopic<UpdateRulesCacheMessage> distributedRulesTopic;
    private IClusterService hzcs;
    private HazelcastInstance haz;
    // One thread publishes every change, in the order the changes were made.
    private final ExecutorService publisher = Executors.newSingleThreadExecutor();

    
    // The maps are created before subscribe because onMessage writes into them. The initial load
    // follows the subscription.
    public RuleManagerCache() throws Exception 
    {
        this.rulesByPackage = new ConcurrentHashMap<String, List<TreRuleSetCachable>>();
        this.rulesById = new ConcurrentHashMap<Integer, TreRuleSetCachable>();
        this.rulesByUuid = new ConcurrentHashMap<String, TreRuleSetCachable>();
        this.transactionManager = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
        this.packageManager = InjectionUtil.injectInstance("cms/PackageManagerImpl/local", IPackageManager.class);
        logger.info("Bringing up the RuleManagerCache.");
        this.hzcs = Cluster.getService(ClusterConstant.CLUSTER_CONFIG_PATH);
    	this.haz = hzcs.getInstance();
    	if (haz.getConfig() != null){
    		logger.info("RuleManagerCache is a part of cluster: " + haz.getConfig().getGroupConfig().getName());
    	}
        
        distributedRulesTopic = new DistributedTopic<UpdateRulesCacheMessage>(DISTRIBUTED_RULES_TOPIC_NAME);
        ServiceRegistry.getDefault().register(distributedRulesTopic.getServiceName(), this.distributedRulesTopic);
        distributedRulesTopic.start();
        distributedRulesTopic.subscribe(this);
        // A transaction the caller already has is reused as is; only when the thread has none does
        // the constructor begin, commit and, on failure, roll back its own.
        boolean isTransactionOwner = (transactionManager.getTransaction() == null);
        
        if(!isTransactionOwner) {
            load();
        } else {
        	transactionManager.begin();
        	try {
        		load();
        		transactionManager.commit();
        	} catch (Exception e) {
        		// The transaction begun here is not left on the creating thread.
        		if (transactionManager.getStatus() != Status.STATUS_NO_TRANSACTION) {
        			transactionManager.rollback();
        		}
        		throw e;
        	}
        }
        logger.info("RuleManagerCache loaded.");
    }
    
    // Messages this node sent are dropped, since updateCache changed the local cache before
    // publishing. A message with a rule set replays that add, replace or delete with clusterSend
    // false, so it is not echoed back onto the topic. A message with only a package name, as
    // loadCache sends, reloads that package. Failures inside the transaction are logged, not
    // rethrown.
    @Override
    public void onMessage(UpdateRulesCacheMessage msg) 
    {
        logger.info("Got message rulesCache message from " + msg.getSender());
        if (hzcs.isLocalMember(msg.getSender())) {
            logger.info("Skipping local message from " + msg.getSender());
            return;
        }
        try {
        	transactionManager.begin();
            if (msg.getTreRuleSet() != null) {
                updateCache(msg.getTreRuleSet(), msg.isDelete(), false);
            } else {
                TrePackage pack = packageManager.getPackageByNameFirstMatching(msg.getPackageToReload());    
                loadCacheHelper(pack);
                msg.setPackageToReload(pack.getName());
            }
            transactionManager.commit();
        } catch (Exception e) {
        	try {
        		transactionManager.rollback();
        	} catch (Exception e1) {
        	}
        	logger.error(e);
        }
    }
    
    // Replaces the id and UUID indexes with fresh maps, then refills them and each package's list
    // from the package manager; package lists are overwritten per package, not cleared first.
    public void load() 
    {
        this.rulesById = new ConcurrentHashMap<Integer, TreRuleSetCachable>();
        this.rulesByUuid = new ConcurrentHashMap<String, TreRuleSetCachable>();
        
        List<TrePackage> packs = packageManager.getPackages();
        for (TrePackage p : packs) {
            loadCacheHelper(p);
        }
    }
    
    @Override 
    public void updateCache(TreRuleSet ruleSet, boolean isDelete)
    {
        updateCache(ruleSet, isDelete, true);
    }
    
    // Counts from the package manager, not the cache. Any failure, including a lookup that gives
    // no package, is logged and yields 0.
    public synchronized Integer getPackageRuleSetCount(String packageName) {
        Integer currentCount = 0;
        try {
            TrePackage pack = packageManager.getPackageByNameFirstMatching(packageName);
            currentCount = pack.getRuleSets().size();
        } catch (Exception e) {
            logger.error(e);
        }
        return currentCount;
    }
    
    // Renumbers a package's rule sets 0, 1, 2 … by list position, also on the id and UUID entries.
    // Example: orders 0, 1, 2, 3 with the one at 1 deleted leave 0, 2, 3, which become 0, 1, 2.
    private void reSyncOrder(String pkgName) 
    {
        List<TreRuleSetCachable> ruleSets = getRuleSetsByPackage(pkgName);
        int ndx=0;
        Iterator<TreRuleSetCachable> iterator = ruleSets.iterator();
        while (iterator.hasNext()) {
            TreRuleSetCachable trsc = iterator.next();
            if (trsc.getOrder() != ndx) {
                logger.debug("Cache: Changing order number of ruleset " + trsc.getRuleName() + " from " + trsc.getOrder() + " to " + ndx);
                trsc.setOrder(ndx);
                TreRuleSetCachable id_rs = rulesById.get(trsc.getRuleSetId());
                id_rs.setOrder(ndx);
                TreRuleSetCachable uuid_rs = rulesByUuid.get(trsc.getUuid());
                uuid_rs.setOrder(ndx);
            }
            ndx++;
        }
    }

    // Scans the package list by rule set id: a match is replaced in place, keeping its position,
    // and the scan stops; on delete every match is removed. A rule set not found is appended at
    // the end, whatever its order value. The id and UUID entries are removed and, unless deleting,
    // put again with the new object.
    private synchronized void updateCache(TreRuleSet ruleSet, boolean isDelete, 
            boolean clusterSend) 
    {
        TreRuleSetCachable rs = new TreRuleSetCachable(ruleSet);    
        logger.debug("Updating cache for ruleset [" + ruleSet.getRuleName() + "] ClusterSend: " + clusterSend);            
        // Creates the list the first time a package is seen, so the scan below never meets null.
        if (rulesByPackage.get(ruleSet.getTpackage().getName()) == null) {
            rulesByPackage.put(ruleSet.getTpackage().getName(), new ArrayList<TreRuleSetCachable>());
        }
        List<TreRuleSetCachable> ruleSets = getRuleSetsByPackage(ruleSet.getTpackage().getName());
        
        int ndx = 0;
        boolean isNew = true;
        Iterator<TreRuleSetCachable> iterator = ruleSets.iterator();
        while (iterator.hasNext()) {
            TreRuleSetCachable trsc = iterator.next();
            if(trsc.getRuleSetId().equals(ruleSet.getRuleSetId())) {
                isNew = false;
                if (!isDelete) {
                    logger.debug("Replaced ruleset [" + trsc.getRuleName() + "]");
                    ruleSets.set(ndx, rs);
                    break;
                } else {
                    logger.debug("Removed ruleset [" + trsc.getRuleName() + "]");
                    iterator.remove();
                }
            }
            ndx++;
        }
        if (!isDelete && isNew) {
            logger.debug("Cache: Add new ruleset: " + rs.getRuleName() + " order number: " + rs.getOrder());
            ruleSets.add(rs);
        }
        rulesByPackage.put(ruleSet.getTpackage().getName(), ruleSets);      
            
        // Cache By RuleSetId and UUID.
        rulesById.remove(ruleSet.getRuleSetId());
        rulesByUuid.remove(ruleSet.getUuid().toString());            
        if (!isDelete) {
            if (!rulesById.containsKey(ruleSet.getRuleSetId())) {
                rulesById.put(ruleSet.getRuleSetId(), rs);
                rulesByUuid.put(ruleSet.getUuid().toString(), rs);
            }    
        }
        else {
            // Only deletes compact the order numbers; adds and replaces keep the order the rule
            // set carries.
            reSyncOrder (ruleSet.getTpackage().getName());
        }
        
        // Broadcast the change to the other cluster nodes
        if (clusterSend) {
            final UpdateRulesCacheMessage msg = new UpdateRulesCacheMessage();
            msg.setTreRuleSet(ruleSet);
            msg.setDelete(isDelete);
            msg.setPackageToReload(rs.getTpackage().getName());
            updateOtherNodes (msg);
        }        
    }
    
    // Publishes on the publisher thread so the caller, which holds this object's lock, does not
    // wait on cluster messaging; other nodes get the changes in the order they were made.
    private void updateOtherNodes (final UpdateRulesCacheMessage msg)
    {
        publisher.execute(new Runnable() {
        	@Override
        	public void run() {
        		RuleManagerCache.this.distributedRulesTopic.publish(msg);
        	}
        });
    }

    // Changes already handed on are still published.
    @PreDestroy
    public void stopPublishing() {
        publisher.shutdown();
    }
    
    // Rebuilds one package's list from its stored rule sets in their own order, skipping null
    // entries, then indexes each entry by id and UUID. The list is swapped in by one put, so a
    // reader gets either the old or the new list whole. A null package is ignored.
    private synchronized void loadCacheHelper(TrePackage pack) {    
        if (pack == null) 
            return;
        
        ArrayList<TreRuleSetCachable> newPack = new ArrayList<TreRuleSetCachable>();
        if(pack.getRuleSets() != null) {
            for(TreRuleSet rs: pack.getRuleSets()) {
                if (rs != null) {
                    TreRuleSetCachable rsc = new TreRuleSetCachable(rs);
                    newPack.add(rsc);            
                    logger.debug("Adding RuleSet to Cache: " + rs.getRuleName() + " (" + rs.getRuleSetId() + ")");
                }
            }
        }
        
        this.rulesByPackage.put(pack.getName(), newPack);
        
        for(TreRuleSetCachable rsc: newPack) {
            this.rulesById.put(rsc.getRuleSetId(), rsc);
            this.rulesByUuid.put(rsc.getUuid(), rsc);
        }
    }
    
    // Reloads one package and publishes a message holding only its name, so other nodes reload it
    // too. It joins an active transaction, otherwise runs in its own and rolls only that back on
    // failure. Unlike updateCache it publishes on the calling thread. Any failure is rethrown as
    // RuntimeException.
    @Override
    public void loadCache(String packageName)
    {
        UpdateRulesCacheMessage msg = new UpdateRulesCacheMessage();
        boolean triedToCreateTransaction = false;
        try {            
            if(transactionManager.getStatus() == Status.STATUS_ACTIVE) { 
                TrePackage pack = packageManager.getPackageByNameFirstMatching(packageName);
                loadCacheHelper(pack);
                msg.setPackageToReload(pack.getName());
            } else {        
                triedToCreateTransaction = true;
                transactionManager.begin();
                TrePackage pack = packageManager.getPackageByNameFirstMatching(packageName);
                loadCacheHelper(pack);
                msg.setPackageToReload(pack.getName());
                transactionManager.commit();
            }
            this.distributedRulesTopic.publish(msg);
        } catch (Exception e) {

            if(triedToCreateTransaction) {
                try { transactionManager.rollback(); } catch (Exception e1) { }  
            }
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public TreRuleSetCachable getRuleSet(Integer ruleSetId)
    {
        return rulesById.get(ruleSetId);
    }
    
    public TreRuleSetCachable getRuleSet(String uuid)
    {
        return rulesByUuid.get(uuid);
    }

    // Returns the found rule sets sorted by order, inserting each before the first entry with a
    // higher order. Unknown ids are skipped, equal orders keep input order and repeated ids
    // repeat. Example: orders 2, 0, 2 give 0, then both 2s in input order.
    @Override
    public Collection<TreRuleSetCachable> getRuleSets(Collection<Integer> ruleSetIds)
    {
        List<TreRuleSetCachable> result = new LinkedList<TreRuleSetCachable>();        
        for(Integer id: ruleSetIds) {
            TreRuleSetCachable rs = rulesById.get(id);
            if(rs == null) {
                continue;
            }
            
            boolean inserted = false;
            for(int i=0; !inserted && i<result.size(); i++) {
                TreRuleSetCachable current = result.get(i);
                if(current.getOrder() > rs.getOrder()) {
                    result.add(i, rs);
                    inserted = true;
                }
            }            
            if(!inserted) {
                result.add(rs);
            }
        }
        return result;
    }
    
    // Returns the cached list itself, not a copy, or null for a package never loaded.
    @Override
    public List<TreRuleSetCachable> getRuleSetsByPackage(String packageName)
    {
        return rulesByPackage.get(packageName);
    }
}
