/*
 * Keeps, for each event name, a singly linked chain of listener wrappers and runs them in chain
 * order when that event is fired. addListener gives each registration an integer id and links it
 * into the chain held in a concurrent map. The removeListener overloads unlink a node by id or by
 * listener reference while holding the lock of the chain's head node. The fireEvent overloads walk
 * the chain, end early on stopPropagation, and report whether the event's stop flag stayed clear.
 */
package com.drariria.util.event;

import com.drariria.util.OneWayChain;
import com.drariria.util.OneWayIterator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>事件管理类</p>
 * <p>
 * 事件机制：
 * <span>基于消息的事件订阅机制</span>，既发布与订阅式的事件管理机制。
 * 
 */
public abstract class EventManager {
	
	/**
	 * 标识发号种子
	 */
	private static int _counter = 0;
	/**
	 * 标识生成器
	 */
	private AtomicInteger _seed ;
	
	
	/**
	 * <p>标识类型映射表</p>
	 * 注意并发环境问题
	 */
	private ConcurrentHashMap<String, ListenerWrapper> _listenersMap;
	
	
	public EventManager (){
		// Each new manager gets its ids from the next block of a million: the first seeds 1000000
		// and hands out 1000001, 1000002 and so on, and the second starts from 2000000.
		_counter +=1000000;
		_seed = new AtomicInteger(_counter);
		_listenersMap = new ConcurrentHashMap<String, ListenerWrapper>();
	}
	
	/**
	 * 获取监听器
	 */
	protected Iterable<ListenerWrapper> getListeners(String eventName){

		return new OneWayIterator<ListenerWrapper>(getListener(eventName));
	}
	
	protected ListenerWrapper getListener(String eventName){
		
		return _listenersMap.get(eventName);
	}
	
	
	/**
	 * 获取并且移除指定事件的所有监听器
	 */
	protected ListenerWrapper removeListeners(String eventName){

		return _listenersMap.remove(eventName);
	}
	
	
	/**
	 * <p>添加事件监听器</p>
	 * @param eventName 事件名称
	 * @param listener 监听器
	 * @return 执行此方法的标识.
	 */
	public int addListener(String eventName,Listener listener){
		
		int id = _seed.incrementAndGet();
		
		ListenerWrapper wrapper = new ListenerWrapper(id, listener);
		
		ListenerWrapper listeners = _listenersMap.get(eventName);
	
		if(listeners == null){
			_listenersMap.put(eventName, wrapper);
		}else{
			
			synchronized (listeners) {
				
				// The new wrapper goes right after the head, not at the tail, so the head runs
				// first and later listeners run newest first. Adding A, B and C gives the chain A,
				// C, B.
				ListenerWrapper tmpWrapper = listeners.next;
				listeners.next = wrapper;
				wrapper.next = tmpWrapper;
			}
		}
		
		return id;
	}
	
	/**
	 * <p>移除事件监听器</p>
	 * @param eventName 事件名称
	 * @param eventId 添加监听器时返回的标识
	 */
	public void removeListener(String eventName,int eventId){
		
		ListenerWrapper listeners = _listenersMap.get(eventName);

		if(listeners != null){

			synchronized (listeners) {

				// Removal keeps the head node object in place. When the head matches, the second
				// node's id and listener are copied into it and the second node is unlinked, so
				// the map entry and the locked object stay the same. The head is dropped from the
				// map only when it is the only node.
				if(listeners.id != eventId ){
					
						while(listeners.next!=null){
							
							if(listeners.next.id == eventId ){
								
								ListenerWrapper toDelete = listeners.next;
								listeners.next = toDelete.next;
								toDelete.next = null;
								break;
							}
							// Only the first node with a matching id is unlinked, and an unknown
							// id leaves the chain unchanged.
							listeners = listeners.next;
						}
				}else{
					if(listeners.next==null){
						_listenersMap.remove(eventName);
					}else{
						//由next节点来代替第一个listeners
						ListenerWrapper toBeDelete = listeners.next;
						listeners.next = toBeDelete.next;
						listeners.id= toBeDelete.id;
						listeners.listener = toBeDelete.listener;
						
						toBeDelete.next = null;
						
					}
				}
			}
	
		}
	}

	/**
	 * <p>移除事件监听器</p>
	 * @param eventName 事件名称
	 * @param eventListener 要移除的监听器
	 */
	public void removeListener(String eventName,Listener eventListener){
		
		ListenerWrapper listeners = _listenersMap.get(eventName);
		
		if(listeners != null){

			synchronized (listeners) {

				// Listeners are matched by reference, not by equals, and only the first match is
				// removed.
				if(listeners.listener != eventListener ){
					
					while(listeners.next!=null){
							
						if(listeners.next.listener == eventListener ){
								
							ListenerWrapper toDelete = listeners.next;
							listeners.next = toDelete.next;
							toDelete.next = null;
							break;
						}
						listeners = listeners.next;
					}
				}else{
					if(listeners.next==null){
						_listenersMap.remove(eventName);
					}else{
						//由next节点来代替第一个listeners
						ListenerWrapper toBeDelete = listeners.next;
						listeners.next = toBeDelete.next;
						listeners.id= toBeDelete.id;
						listeners.listener = toBeDelete.listener;
						
						toBeDelete.next = null;
						
					}
				}
			}
		}
	}
	
	
	
	
	/**
	 * 触发相关事件
	 * return 处理后是否可以继续顺序执行。
	 */
	public boolean fireEvent(Event event){
		
		ListenerWrapper listeners = _listenersMap.get(event.getEventName());

		while(listeners!=null){
		
			listeners.listener.handleEvent(event);  
			
			//事件阻止后，不再执行其它监听器，但是会继续执行其它事件
			if(event.stopPropagation){
				// stopPropagation only ends this walk. The return value depends on the separate
				// stop flag, so a listener can stop propagation and still let the caller proceed.
				break;
			}
			
			listeners = listeners.next;
		}
		
		return !event.stop;
	} 
	
	public boolean fireEvent(String eventName,Object ...args){
		
		ListenerWrapper listeners = _listenersMap.get(eventName);
		
		// When no listeners are registered, no Event is built and the caller is told it may
		// proceed.
		if(listeners == null) return true;
		
		Event event = new Event(eventName,args);
		
		do{
			
			listeners.listener.handleEvent(event);
			
			//事件阻止后，不再执行其它监听器，但是可以继续执行其它事件
			if(event.stopPropagation){
				break;
			}
			
			listeners = listeners.next;
			
		}while(listeners!=null);
		
		return !event.stop;
	}
	
	public class ListenerWrapper implements OneWayChain{
		
		private int id;
		
		private Listener listener;
		
		private ListenerWrapper next = null;
		
		public ListenerWrapper(int id,Listener listener )
		{
			this.id  = id;
			this.listener = listener;
		}
		
		/**
		 * @return encounter Id.
		 */
		public int getId(){
			return id ;
		}
		
		/**
		 * @return expect this type listener.
		 */
		public Listener getListener(){
			return listener;
		}

		/**
		 * @return next listener.
		 */
		@Override
		public OneWayChain next(){
			return this.next;
		}
		
		public void setNext(ListenerWrapper next){
			this.next = next;
		}
	}

}
