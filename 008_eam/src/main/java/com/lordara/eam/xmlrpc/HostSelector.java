package com.lordara.eam.xmlrpc;

import com.lordara.iam.loadbalancer.algorithm.ActiveActiveStrategy;
import com.lordara.iam.loadbalancer.algorithm.ActiveStandbyStrategy;
import com.lordara.iam.loadbalancer.algorithm.HashAlgorithm;
import com.lordara.iam.loadbalancer.algorithm.IpHashFunction;
import com.lordara.iam.loadbalancer.algorithm.RandomAlgorithm;
import com.lordara.iam.loadbalancer.algorithm.RoundRobinAlgorithm;
import com.lordara.iam.loadbalancer.health.HealthChecker;
import com.lordara.iam.loadbalancer.health.HeartBeatStorage;
import com.lordara.iam.loadbalancer.health.LimitedHeartBeatStorage;
import com.lordara.iam.loadbalancer.health.PeriodicHealthChecker;
import com.lordara.iam.loadbalancer.server.ActiveServer;
import com.lordara.iam.loadbalancer.server.Cluster;
import com.lordara.iam.loadbalancer.server.LoadBalancer;
import com.lordara.iam.loadbalancer.server.Server;
import com.lordara.iam.loadbalancer.server.SimpleConnection;
import com.lordara.iam.loadbalancer.server.SocketConnectionImpl;
import com.lordara.iam.loadbalancer.server.StandbyServer;

/**
 * 클라이언트)서버 접속 모델(SelectModel)을 참고하여
 * Server를 Cluster로 묶고 LoadBalancer의 접속 형태를 설정합니다.
 * 접속 요청이 있을 때마다 select() 함수를 이용하여 접속할 대상 서버 주소를 받습니다.
 *
 */
public class HostSelector
{
	// Failover
	public static final int TYPE_FAIL_OVER = 0;
	// Load Balancing : Round Robin
	public static final int TYPE_CHECK_ROUND_ROBIN = 1;
	// Load Balancing : Random
	public static final int TYPE_CHECK_RANDOM = 2;
	/**
	 * Load Balancing : IP Hash
	 * This type need IPAddress when lookup from load balancer.
	 */
	public static final int TYPE_CHECK_IP_HASH = 3;
	
	protected SelectModel[] models = null;
	
	protected LoadBalancer loadBalancer = null;
	
	protected HealthChecker checker = null;
	
	protected int type = TYPE_FAIL_OVER;
	
	public HostSelector(SelectModel[] models, int type)
	{
		this(models, type, 30);
	}
	
	public HostSelector(SelectModel[] models, int type, int checkGap)
	{
		this.models = models;
		this.type = type;

		boolean isActiveStandby = false;
		Cluster cluster = new Cluster();
		Server server = null;
		for(int i = 0; i < models.length; i++) {
			if(!models[i].isActiveServer()) {
				isActiveStandby = true;
			}
			server = makeServer(models[i]);
			cluster.add(server);
		}
		
		HeartBeatStorage storage = new LimitedHeartBeatStorage(10);
		
		checker = new PeriodicHealthChecker(cluster, checkGap * 1000);
		checker.setHeartBeatStorage(storage);
		
		loadBalancer = new LoadBalancer(storage);
		if(isActiveStandby) {
			loadBalancer.setFailOverStrategy(new ActiveStandbyStrategy());
		} else {
			loadBalancer.setFailOverStrategy(new ActiveActiveStrategy());
		}
		
		switch(type) {
		case TYPE_CHECK_ROUND_ROBIN :
			loadBalancer.setLoadBalancingAlgorithm(new RoundRobinAlgorithm());
			break;
		case TYPE_CHECK_RANDOM :
			loadBalancer.setLoadBalancingAlgorithm(new RandomAlgorithm());
			break;
		case TYPE_CHECK_IP_HASH :
			loadBalancer.setLoadBalancingAlgorithm( new HashAlgorithm(new IpHashFunction()));
			break;
		}
	}
	
	/**
	 * TYPE_CHECK_IP_HASH 타입에서만 인자가 사용되며, 이 경우 IP 주소를 인자로 넣어줍니다.
	 * 그 외의 타입에서는 인자가 무시되므로 null을 넣어도 됩니다.
	 * @param userInfo IP Hash에 사용할 정보
	 * @return 접속할 대상 서버
	 */
	public String select(Object userInfo)
	{
		if(type == TYPE_CHECK_IP_HASH) {
			return loadBalancer.lookup(userInfo);
		}
		return loadBalancer.lookup();
	}
	
	public void stopCheck()
	{
		this.checker.stop();
	}
	
	protected com.lordara.iam.loadbalancer.server.Server makeServer(SelectModel model)
	{	
		if(model.isActiveServer()) {
			return new ActiveServer(model.getServer(), new SimpleConnection(new SocketConnectionImpl()));
		} else {
			return new StandbyServer(model.getServer(), new SimpleConnection(new SocketConnectionImpl()));
		}
	}
}
