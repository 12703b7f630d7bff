/*
 * Decides whether granting one train's resource request could deadlock the trains in the monitored
 * area, in the style of the banker's algorithm. testDeadlock, also reached through call so an
 * instance can run on an executor, first builds occupied (OR) and maximum-required (MR) sets for
 * each train, counting the requested resources as already held by the requester. It then repeats
 * rounds in which each train that could obtain all its MR is marked as passed, and its resources
 * count as released for later checks. If the requester never passes, getLastFeasibleResource looks
 * for a partial route it can still take; failing that, the unpassed trains are reported as
 * deadlocked. The maps, the passed set and the overlaps are filled by one run and never reset.
 */
package cymenia.simulation.deadlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureElementAllocation;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Instances are created only through getInstance, one for each request being tested.
 */
public class Banker implements IDeadlockTester, Callable<DeadlockTestResult>{
	
	
	/** 判断死锁的次数 */
	public static int counter = 0;
	/** 判断死锁的总耗时 */
	public static long milliseconds = 0;
	
	public static Banker getInstance(RequestResourceEvent requestEvent, Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap,	Set<AbstractTrainSimulator> involvedTrains, Time time) {
		return new Banker(requestEvent, allocationMap, involvedTrains, time);
	}
	
	
	
	
	private Banker(RequestResourceEvent requestEvent,
			Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap,
			Set<AbstractTrainSimulator> involvedTrains,
			Time time) {
		this.requestEvent = requestEvent;
		this.requester = requestEvent.getSource();
		this.requestedResources = requestEvent.getRequestedResources();
		this.allocationMap = allocationMap;
		this.involvedTrains = involvedTrains;
		this.time = time;

	}
	
	@Override
	public DeadlockTestResult call() {
		return testDeadlock();
	}
	
	@Override
	public DeadlockTestResult testDeadlock() {
		// On each no-deadlock exit except the requester-passed one, the simulated time since
		// lastDLT is appended to msList when lastDLT is set.
		Time lastDLT = requestEvent.getLastDeadlockTestTime();
		// 列车状态为1且申请的资源中不含非轨道元素时，直接判定无死锁
		if (requester.getTrain().getStatus() == 1 && hasJunctionTypeResource(requestedResources) == false) {
			if (lastDLT != null) {
				msList.add(time.getDifference(lastDLT).getTotalMilliSecond());
			}
    		return DeadlockTestResult.asNoneDeadlock(this.requestEvent, null);
		}

		
		/*
		 * 构建各车组的占用资源(OR)与最大需求资源(MR)；
		 * 申请者所申请的资源视为已占用，并从其MR中移除。
		 */		
		for (AbstractTrainSimulator trainSimulator : involvedTrains) {
			if (trainSimulator.equals(requester)) {
				// The requester gets fresh sets, so adding the requested resources to OR and
				// removing them from MR leaves the sets the train returned unchanged.
				LinkedHashSet<IInfrastructureResource> OR = new LinkedHashSet<>();
				LinkedHashSet<IInfrastructureResource> MR = new LinkedHashSet<>();
				OR.addAll(trainSimulator.getOccupiedResources());
				MR.addAll(trainSimulator.getMaximumRequiredResources());
				for (IInfrastructureResource resource : requestedResources) {
					OR.add(resource);
					MR.remove(resource);
				}
				
				ORMap.put(trainSimulator, OR);
				MRMap.put(trainSimulator, MR);
				continue;
			}
			
			// Other trains' sets are stored as returned; nothing in this class modifies them.
			ORMap.put(trainSimulator, trainSimulator.getOccupiedResources());
			MRMap.put(trainSimulator, trainSimulator.getMaximumRequiredResources());
		}
		
		// counter is not incremented on the fast path above, and milliseconds adds only the
		// wall-clock time of the pass loop.
		counter++;
		
		Date start = new Date(); 
		
		// 反复检查参与车组，直到不再有新的车组通过
		boolean hasNewTrainPassed;
		do {
			// 如果所有参与车组都因为不用申请资源，而可以独立离开区域，那么此次申请必然不关乎死锁，所以返回result。
			if (passedTrains.size() >= involvedTrains.size()) {
				Date end = new Date();
				milliseconds += end.getTime() - start.getTime();
				
				if (lastDLT != null) {
					msList.add(time.getDifference(lastDLT).getTotalMilliSecond());
				}
				
				return DeadlockTestResult.asNoneDeadlock(this.requestEvent, null);
			}
			
			hasNewTrainPassed = tryGoThroughNewTrains();
			
			// This exit updates neither milliseconds nor msList.
			if (!isRelevantToDeadlock()) {
				return DeadlockTestResult.asNoneDeadlock(this.requestEvent, null);
			}
		} while (hasNewTrainPassed);
		
		// 这里以申请者的MR和重新构成的OR进行比较，从后向前去找第一个可达的资源。
		Date end = new Date(); 
		milliseconds += end.getTime() - start.getTime();
		
		// Reached when a round passed no new train and the requester is still not passed.
		IInfrastructureResource feasibleResource = getLastFeasibleResource();
		if (feasibleResource != null) {
			if (lastDLT != null) {
				msList.add(time.getDifference(lastDLT).getTotalMilliSecond());
			}

			return DeadlockTestResult.asNoneDeadlock(this.requestEvent, feasibleResource);
		}
		
		// 去除已能通过的列车
		Set<AbstractTrainSimulator> failedTrains = new HashSet<>();
		failedTrains.addAll(involvedTrains);
		failedTrains.removeAll(passedTrains);
		// createDeadlock throws IllegalArgumentException when fewer than two trains remain
		// unpassed.
		DeadlockTestResult result = DeadlockTestResult.createDeadlock(this.requestEvent, failedTrains);
		result.setOverlapOfRequester(getOverlapOfRequester());
		return result;
	}
	
	/**
	 * Returns true at the first link edge of any requested path whose element is not a Track; an
	 * empty request list gives false.
	 */
	private boolean hasJunctionTypeResource(Collection<IInfrastructureResource> requestedResources) {
		for (IInfrastructureResource resource : requestedResources) {
			for (LinkEdge edge : resource.getPath().getLinkEdges()) {
				if (edge.getLink().getInfrastructureElement() instanceof Track == false) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean tryGoThroughNewTrains() {
		// Overlaps are cleared every round, so after the loop they describe only the last round.
		overlaps.clear();
		// 0-上一次通过后的车组数量
		int numberOfLastPassedTrains = passedTrains.size();
		/*
		 * 逐个检查尚未通过的参与车组（不仅是申请者）能否获得其全部MR。
		 */
		for (AbstractTrainSimulator currentCheckedTrain : involvedTrains) {
			
			if (passedTrains.contains(currentCheckedTrain)) {
				continue;
			}
			
			// 保存离开场景的passed车组。
			if (currentCheckedTrain.getTrain().getStatus() == 3) {
				passedTrains.add(currentCheckedTrain);
				continue;
			}
			
			// 1-判断是否每个当前车组的申请资源都可用。
			checkIndividualTrain(currentCheckedTrain);
			
				
		}
		
		
		// 如果进行判断后，通过申请的车组数量多了，第二个循环将重新开始。
		if (passedTrains.size() > numberOfLastPassedTrains) {
			return true;
		}
		return false;
	}


	/**
	 * A train passes when each MR entry is either in its own OR or judged free. The check stops at
	 * the first failing entry, so at most one overlap is recorded per train each round, and an
	 * empty MR passes at once.
	 */
	private void checkIndividualTrain(AbstractTrainSimulator currentCheckedTrain) {
		LinkedHashSet<IInfrastructureResource> OR = ORMap.get(currentCheckedTrain);
		LinkedHashSet<IInfrastructureResource> MR = MRMap.get(currentCheckedTrain);
		boolean isAllMRAvailable = true;
		
		for (IInfrastructureResource currentCheckedResource : MR) {
			// 0-每一根在MR中的资源的可用性，如果不被自己占用，则判断它是否应当空闲。
			if (OR.contains(currentCheckedResource) || isSupposedToBeFree(currentCheckedResource, currentCheckedTrain)) {
				continue;
			}
			
			isAllMRAvailable = false;
			break;
		}
		
		// 只有所有的MRS都可用，才标记为passedTrain。
		if (isAllMRAvailable) {
			passedTrains.add(currentCheckedTrain);
		}
	}
	
	
	
	/**
	 * Returns false and records one OverlapInBanker, with the blocking train first and the checked
	 * train second, for the first obstacle it finds.
	 */
	private boolean isSupposedToBeFree(IInfrastructureResource currentCheckedResource, AbstractTrainSimulator currentCheckedTrain) {
		
		/*
		 * 非申请者车组的资源若与申请者所申请的资源重叠，则视为不可用。
		 */
		if (currentCheckedTrain.equals(requester) == false) {
			for (IInfrastructureResource requestedResource : requestedResources) {
				OverlapType type = requestedResource.getOverlapType(currentCheckedResource);
				if (!type.equals(OverlapType.NONE)) {
					OverlapInBanker overlap = new OverlapInBanker(requester, currentCheckedTrain, currentCheckedResource);
					overlaps.add(overlap);
					return false;
				}
			}
		}
		
		
		// An element missing from allocationMap counts as unoccupied; an occupier blocks only if
		// it is not the checked train itself, not passed and not in status 3.
		for (LinkEdge edge : currentCheckedResource.getPath().getLinkEdges()) {
			IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
			if (allocation == null) {
				continue;
			}
			
			for (AbstractTrainSimulator occupier : allocation.getOccupiers(edge)) {
				if (passedTrains.contains(occupier) || currentCheckedTrain.equals(occupier)) {/*说明可以让出这个区域*/
					continue;
				}
				if (occupier.getTrain().getStatus() == 3) {
					continue;
				}
				
				OverlapInBanker overlap = new OverlapInBanker(occupier, currentCheckedTrain, currentCheckedResource);
				overlaps.add(overlap);
				return false;
				
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the first overlap recorded in the last round whose requester is this test's
	 * requester, or null when the requester was not blocked then.
	 */
	private OverlapInBanker getOverlapOfRequester() {
		for (OverlapInBanker overlap : overlaps) {
			if (overlap.getRequester().equals(requester)) {
				return overlap;
			}
		}
		
		return null;
	}
	
	/**
	 * 申请者已通过则与死锁无关，返回false，否则返回true。
	 */
	private boolean isRelevantToDeadlock() {
		if (passedTrains.contains(requester)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 已知申请者的MR，按顺序和其他车组的MR进行比较；
	 * 如果申请者的MR没有和其他重叠，那么申请者应该能拿到这个资源，将其直接返回；
	 * 否则一直找到第一个不重叠的资源，并和申请者满员的环线长度比较，以及这段地理距离上是否有MERGING车组；
	 * 如果有一个不满足条件则考虑它的前一个。
	 */
	private IInfrastructureResource getLastFeasibleResource(){
		/* 得到所有在部分申请下的MR可能性 */
		LinkedHashSet<List<IInfrastructureResource>> MRInPartialReleasing = requester.getMaximumRequiredResourcesInPartialReleasing();
		/* 记录与其他车组MR重叠后，还有路网长度的可用的资源 */
		IInfrastructureResource testedFeasibleResource = null;
		// searchedMR counts the routes examined; once it reaches deep the search returns null, so
		// at most three routes are tried, in the set's order.
		int searchedMR = 0;
		
		for (List<IInfrastructureResource> MRRoute : MRInPartialReleasing) {
			boolean isEnoughLengthFound = false;
			double meter = 0;
			boolean hasInfeasibleResourceInMRRoute = false;
			

			// Any other train's OR that overlaps any resource of this route ends the whole search
			// with null, not just this route.
			for (int i = MRRoute.size() - 1; i >= 0; i--) {
				testedFeasibleResource = MRRoute.get(i);
				for (AbstractTrainSimulator otherTrain : involvedTrains) {
					if (otherTrain.equals(requester)) {
						continue;
					}
					
					LinkedHashSet<IInfrastructureResource> otherORs = new LinkedHashSet<>();
					otherORs.addAll(ORMap.get(otherTrain));
					for (IInfrastructureResource otherOR : otherORs) {
						// 若任一其他车组的占用资源与该资源重叠，则没有可行资源。
						if (!otherOR.getOverlapType(testedFeasibleResource).equals(OverlapType.NONE)) {
							return null;
						}
					}
				}
			}

			
			testedFeasibleResource = null;
			// Walks the route backwards, summing path lengths until they reach the requester's
			// train length. For example, four 100 m resources and a 250 m train give 100, 200,
			// then 300 m, so the walk stops at index 1 with isEnoughLengthFound set. An
			// OPPOSITING, CROSSING or MERGING overlap with another train's MR stops the walk
			// first, without enough length.
			for (int i = MRRoute.size() - 1; i >= 0; i--) {
				testedFeasibleResource = MRRoute.get(i);
				for (AbstractTrainSimulator otherTrain : involvedTrains) {
					if (otherTrain.equals(requester)) {
						continue;
					}
					
					
					LinkedHashSet<IInfrastructureResource> otherMRs = new LinkedHashSet<>();
					otherMRs.addAll(MRMap.get(otherTrain));
					for (IInfrastructureResource otherMR : otherMRs) {
						OverlapType type = otherMR.getOverlapType(testedFeasibleResource);
						/* 如果出现重叠，则放弃当前MR路线 */
						if (!isEnoughLengthFound
								&& (type.equals(OverlapType.OPPOSITING) || type.equals(OverlapType.CROSSING) || type.equals(OverlapType.MERGING))) {
							hasInfeasibleResourceInMRRoute = true;
							// 清除在重叠资源之后积累的路网长度
							meter = 0;
							break;
						}
					}
					
					if (hasInfeasibleResourceInMRRoute) {
						break;
					}
				}
				
				if (hasInfeasibleResourceInMRRoute) {
					break;
				}
				
				if (!isEnoughLengthFound) {
					meter += testedFeasibleResource.getPath().getLength().getMeter();
					
					// 如果尝试的资源累积计数满足满员车长，则标记完成。
					if (meter >= requester.getTrain().getDefinition().getLength().getMeter()) {
						isEnoughLengthFound = true;
						break;
					}
				}
		
			}
			
			
			/* 如果本次满足车长条件，但是在本次尝试的资源区段之前有MERGING资源覆盖，那么本次申请无效。 */
			if (isEnoughLengthFound) {
				if (!hasMergingTrainBeforeFeasibleResources(testedFeasibleResource)) {
					// The route's last resource is returned, not the one at which enough length
					// was reached.
					return MRRoute.get(MRRoute.size() - 1);
				}
			}
			
			int deepInteger = 0;
			if (requestEvent.getPendingTime() != null) {
				deepInteger = (int) (requestEvent.getPendingTime().getTotalSecond() / 600);
			}
			
			if (++searchedMR >= deep) {
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * 先构筑列车OR重合链，然后看在所有的对应重合链能够看到的阻碍车组，
	 * 然后看它们到指定的位置之间是否在分环上能有和某一个阻碍车组的MERGE点。
	 * @param startFeasibleResource
	 */
	private boolean hasMergingTrainBeforeFeasibleResources(IInfrastructureResource startFeasibleResource) {
		// Uses the MR list the train itself returns, not the MRMap copy from which the requested
		// resources were removed.
		ArrayList<IInfrastructureResource> MRs = new ArrayList<>();
		MRs.addAll(requester.getMaximumRequiredResources());
		LinkedHashSet<AbstractTrainSimulator> hinderingTrains = findHinderingTrains();
		for (int indexMR = 0; indexMR < MRs.size(); indexMR++) {
			IInfrastructureResource MR = MRs.get(indexMR);
			// MRs are scanned from the first one up to startFeasibleResource; reaching it without
			// a match means no merging train.
			if (MR.equals(startFeasibleResource)) {
				return false;
			}

			for (AbstractTrainSimulator otherTrain : involvedTrains) {
				if (otherTrain.equals(requester) || passedTrains.contains(otherTrain) || !hinderingTrains.contains(otherTrain)) {
					continue;
				}
				
				ArrayList<IInfrastructureResource> overlapTrainMRs = new ArrayList<> ();
				overlapTrainMRs.addAll(MRMap.get(otherTrain));
				for (int indexOtherMR = 0; indexOtherMR < overlapTrainMRs.size(); indexOtherMR++) {
					IInfrastructureResource otherMR = overlapTrainMRs.get(indexOtherMR);
					OverlapType type = otherMR.getOverlapType(MR);
					// On a MERGING overlap, two edge lists are built. One holds the requester's
					// edges after the merge point, up to startFeasibleResource. The other holds
					// the other train's edges after its merging MR, up to one whose path equals
					// startFeasibleResource's path. The method returns true if the two LinkPaths
					// are equal.
					if (type.equals(OverlapType.MERGING)) {
						
						List<LinkEdge> mergeEdges = new ArrayList<> ();
						for (int i = indexMR + 1; i < MRs.size(); i++) {
							IInfrastructureResource mr = MRs.get(i);
							if (mr.equals(startFeasibleResource)) {
								break;
							}
							
							mergeEdges.addAll(mr.getPath().getLinkEdges());
							continue;
						}
						
						LinkPath mergePath = LinkPath.create(mergeEdges);
						
						List<LinkEdge> otherEdges = new ArrayList<> ();
						for (int i = indexOtherMR + 1; i < overlapTrainMRs.size(); i++) {
							IInfrastructureResource mr = overlapTrainMRs.get(i);
							if (mr.getPath().equals(startFeasibleResource.getPath())) {
								break;
							}
							
							otherEdges.addAll(mr.getPath().getLinkEdges());
							continue;
						}
						
						LinkPath otherPath = LinkPath.create(otherEdges);
						if (mergePath.equals(otherPath)) {
							return true;
						}
					}
				}
				
				
				
			}
		}
		
		return false;
	}
	
	/**
	 * Follows overlaps from a train to the train blocking it, then to that train's blocker, and so
	 * on. The visited trains are returned only when a train repeats, which forms a cycle that need
	 * not include the start: A blocked by B, B by C and C by B gives {A, B, C}. A chain that ends
	 * at a train with no recorded overlap gives an empty set.
	 */
	private LinkedHashSet<AbstractTrainSimulator> findOverlapChain(AbstractTrainSimulator train) {
		LinkedHashSet<AbstractTrainSimulator> chain = new LinkedHashSet<> ();
		
		OverlapInBanker furtherOverlap = findFurtherOverlap(train);
		chain.add(train);
		
			
		while (furtherOverlap != null) {
			
			if (chain.contains(furtherOverlap.getOccupier())) {
				return chain;
			}
			
			chain.add(furtherOverlap.getOccupier());
			furtherOverlap = findFurtherOverlap(furtherOverlap.getOccupier());
		}
		
		return new LinkedHashSet<> ();
	}
	
	/**
	 * Returns the first overlap, in list order, whose requester is the given train.
	 */
	private OverlapInBanker findFurtherOverlap(AbstractTrainSimulator requester) {
		for (OverlapInBanker overlap : overlaps) {
			if (overlap.getRequester().equals(requester)) {
				return overlap;
			}
			
		}
		
		return null;
	}
	
	/**
	 * 找出所有环线不废弃的阻碍车组
	 */
	private LinkedHashSet<AbstractTrainSimulator> findHinderingTrains() {
		// An empty chain leaves trains empty, so the loop below adds nothing and an empty set is
		// returned.
		LinkedHashSet<AbstractTrainSimulator> overlapChain = findOverlapChain(requester);
		
		LinkedHashSet<AbstractTrainSimulator> trains = new LinkedHashSet<> ();
		trains.addAll(overlapChain);
		
		boolean isNewTrainFound = true;
		// Grows the set to a fixed point. Any unpassed involved train whose OR overlaps an MR of a
		// train already in the set joins it, and the scan repeats until a full pass adds nobody.
		while (isNewTrainFound) {
			isNewTrainFound = false;
			
			for (AbstractTrainSimulator testTrain : involvedTrains) {
				
				if (trains.contains(testTrain) || passedTrains.contains(testTrain)) {
					continue;
				}
				
				boolean hasHinderance = false;
				for (IInfrastructureResource or : ORMap.get(testTrain)) {
					for (AbstractTrainSimulator train : trains) {
						ArrayList<IInfrastructureResource> MRs = new ArrayList<> ();
						MRs.addAll(MRMap.get(train));
						for (IInfrastructureResource mr : MRs) {
							if (!(mr.getOverlapType(or).equals(OverlapType.NONE))) {
								// The immediate breaks matter: trains is being iterated here, and
								// continuing that iteration after the add would throw
								// ConcurrentModificationException.
								trains.add(testTrain);
								hasHinderance = true;
								isNewTrainFound = true;
								break;
							}
						}
						
						if (hasHinderance) {
							break;
						}
					}
					
					if (hasHinderance) {
						break;
					}
				}
				
			}
		
		}
		
		return trains;
	}
	
	/** 寻求任意车组的请求 */
	private final RequestResourceEvent requestEvent;
	/** 发出请求的车组 */
	private final AbstractTrainSimulator requester;
	/** 未获得许可的LinkedResource */
	private final List<IInfrastructureResource> requestedResources;
	/** 整个系统的资源变量 */
	private final Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap;
	/** 监测范围内的车组 */
	private final Set<AbstractTrainSimulator> involvedTrains;
	
	/**
	 * Obstacles found in the current round.
	 */
	private List<OverlapInBanker> overlaps = new ArrayList<> ();
	
	/** 能够独立通过的车组 */
	private Set<AbstractTrainSimulator> passedTrains = new HashSet<>();
	
	/** 每一个车组的最大需求资源 */
	private Map<AbstractTrainSimulator, LinkedHashSet<IInfrastructureResource>> MRMap = new HashMap<> ();
	/** 每一个车组的占用资源 */
	private Map<AbstractTrainSimulator, LinkedHashSet<IInfrastructureResource>> ORMap = new HashMap<> ();
		
	/**
	 * Current simulation time, used to measure the time since the request's last deadlock test.
	 */
	private Time time;
	/**
	 * Maximum number of partial-release routes tried by getLastFeasibleResource.
	 */
	private int deep = 3;

	
	/**
	 * Shared by all instances. It is a copy-on-write list, so iterating it sees a snapshot.
	 */
	public static CopyOnWriteArrayList<Double> msList = new CopyOnWriteArrayList<>();
}
