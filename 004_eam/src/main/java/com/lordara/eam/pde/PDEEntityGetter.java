/*
 * Creates one shared EntityGetter for each kind of PDE lookup when the class is first initialized.
 * Each getter wraps a loader object in a cache manager and is published as a public static field
 * that callers read directly. All eighteen getters are built in a fixed order inside one static
 * block, and the protected constructor limits instances to this package and its subclasses.
 * Protected static setters let same-package code or subclasses replace any shared instance, and
 * later reads of that field return the replacement.
 */
package com.lordara.eam.pde;

import com.lordara.eam.cache.CacheManager;
import com.lordara.eam.cache.EntityGetter;
import com.lordara.eam.cache.SingleCacheManager;
import com.lordara.eam.cache.SpecialCacheManager;

import org.apache.log4j.Logger;

public class PDEEntityGetter extends EntityGetter {
    private static Logger logger = Logger.getLogger(PDEEntityGetter.class);

    /**
     * Each field is null until the static block assigns it, and it stays null if an Error stops
     * the block before its turn.
     */
    public static EntityGetter ROLE;
    public static EntityGetter ROLES_OF_RESOURCE;
    public static EntityGetter ROLES_OF_IDENTITY;
    public static EntityGetter RESOURCETREE;
    public static EntityGetter SELF_RESOURCETREE;
    public static EntityGetter CONSTRAINTS;
    public static EntityGetter CHILDREN_OF_RESOURCE;
    public static EntityGetter PERMISSIONS_OF_ROLE;
    public static EntityGetter ACTION_TYPE;
    public static EntityGetter RESOURCE_COMPLEX;
    public static EntityGetter PERMISSION;
    public static EntityGetter ATTRIBUTES_OF_IDENTITY;
    public static EntityGetter ROLES;
    public static EntityGetter ROLE_HIERARCHY_TABLE;
    public static EntityGetter APPLICATION;
    public static EntityGetter APPLICATIONS_OF_ROLE;

    public static EntityGetter ROLES_OF_PARAMETER;
    public static EntityGetter PARAMETERS_OF_RESOURCE;
    
    static {
        try {
            // The build order differs from the declaration order: ROLES_OF_RESOURCE is built first
            // and ROLE fourth. Four getters here use SpecialCacheManager, and most of the rest use
            // a plain CacheManager.
            ROLES_OF_RESOURCE = new PDEEntityGetter(
                new SpecialCacheManager(new RolesOfResource()
                ));
            
            ROLES_OF_IDENTITY = new PDEEntityGetter(
                new SpecialCacheManager(new RolesOfIdentity()
                ));
    
            RESOURCETREE = new PDEEntityGetter(
                new SpecialCacheManager(new ResourceTree()
                ));
            
            ROLE = new PDEEntityGetter(
                new CacheManager(new Role()
                ));
            
            CONSTRAINTS = new PDEEntityGetter(
                new CacheManager(new Constraints()
                ));
             
            CHILDREN_OF_RESOURCE = new PDEEntityGetter(
                new SpecialCacheManager(new ChildrenOfResource()
                ));
            
            PERMISSIONS_OF_ROLE = new PDEEntityGetter(
                new CacheManager(new PermissionsOfRole()
                ));
            
            ACTION_TYPE = new PDEEntityGetter(
                new CacheManager(new ActionType()
                ));
            
            RESOURCE_COMPLEX = new PDEEntityGetter(
                new CacheManager(new ResourceComplex()
                ));
            
            PERMISSION = new PDEEntityGetter(
                new CacheManager(new Permission()
                ));
            
            ATTRIBUTES_OF_IDENTITY = new PDEEntityGetter(
                new CacheManager(new AttributesOfIdentity()
                ));
            
            // ROLES, ROLE_HIERARCHY_TABLE and APPLICATION are the three getters built on
            // SingleCacheManager.
            ROLES = new PDEEntityGetter(
                new SingleCacheManager(new Roles()
                ));
            
            ROLE_HIERARCHY_TABLE = new PDEEntityGetter(
                new SingleCacheManager(new RoleHierarchyTable()
                ));
            
            APPLICATION = new PDEEntityGetter(
                new SingleCacheManager(new Application()
                ));
            
            APPLICATIONS_OF_ROLE = new PDEEntityGetter(
                new CacheManager(new ApplicationsOfRole()
                ));
            
            // SELF_RESOURCETREE is declared next to RESOURCETREE but built near the end, so an
            // Error raised in between leaves it null even when RESOURCETREE is set.
            SELF_RESOURCETREE = new PDEEntityGetter(
                new CacheManager(new SelfResourceTree()
                ));
            
            ROLES_OF_PARAMETER = new PDEEntityGetter(
                new CacheManager(new RolesOfParameter()
                ));
            
            PARAMETERS_OF_RESOURCE = new PDEEntityGetter(
                new CacheManager(new ParametersOfResource()
                ));
        } catch (Error e) {
            // Only an Error is caught, and it is logged with its stack trace while the remaining
            // assignments are skipped. For example, if building ROLE (the fourth) fails, the first
            // three getters are set and ROLE plus the fourteen after it stay null. A
            // RuntimeException is not caught here, so it fails class initialization instead.
            logger.error("Error occurs in static block", e);
        }
    }

    /**
     * The manager passed in goes straight to the EntityGetter constructor, and each getter gets
     * its own manager instance.
     */
    protected PDEEntityGetter(CacheManager manager) {
        super(manager);
    }

    /**
     * Each setter swaps exactly one shared getter and does no null check, so passing null clears
     * the field for every later reader.
     */
    protected static void setRolesOfResource(EntityGetter eg) {
        ROLES_OF_RESOURCE= eg;
    }
    
    protected static void setRolesOfIdentity(EntityGetter eg) {
        ROLES_OF_IDENTITY = eg;
    }

    protected static void setResourceTree(EntityGetter eg) {
        RESOURCETREE = eg;
    }
    
    protected static void setRole(EntityGetter eg) {
        ROLE = eg;
    }
    
    protected static void setConstraints(EntityGetter eg) {
        CONSTRAINTS = eg;
    }
    
    protected static void setChildrenOfResource(EntityGetter eg) {
        CHILDREN_OF_RESOURCE = eg;
    }
    
    protected static void setPermissionsOfRole(EntityGetter eg) {
        PERMISSIONS_OF_ROLE = eg;
    }
    
    protected static void setActionType(EntityGetter eg) {
        ACTION_TYPE = eg;
    }
    
    protected static void setResourceComplex(EntityGetter eg) {
        RESOURCE_COMPLEX = eg;
    }
    
    protected static void setPermission(EntityGetter eg) {
        PERMISSION = eg;
    }
    
    protected static void setAttributesOfIdentity(EntityGetter eg) {
        ATTRIBUTES_OF_IDENTITY = eg;
    }
    
    protected static void setRoles(EntityGetter eg) {
        ROLES = eg;
    }
    
    protected static void setRoleHierarchyTable(EntityGetter eg) {
        ROLE_HIERARCHY_TABLE = eg;
    }

    protected static void setApplication(EntityGetter eg) {
        APPLICATION = eg;
    }
    
    protected static void setSelfResourceTree(EntityGetter eg) {
        SELF_RESOURCETREE = eg;
    }
    
    protected static void setRolesOfParameter(EntityGetter eg) {
        ROLES_OF_PARAMETER = eg;
    }
    
    /**
     * As with the other setters, code that copied the old reference earlier keeps using that
     * reference.
     */
    protected static void setParametersOfResource(EntityGetter eg) {
        PARAMETERS_OF_RESOURCE = eg;
    }
}
