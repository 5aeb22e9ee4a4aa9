/*
 * Exposes the snapshot administration operations as JSON REST endpoints under /searchindex and
 * turns their outcomes into HTTP responses. Write endpoints return 200 on success, 401 when the
 * security manager denies access, and 500 with the exception message for other configuration or
 * metadata failures; the repository endpoint also maps specific messages to 501 and 404. The two
 * GET endpoints return the manager's maps directly and wrap failures in WebApplicationException.
 * The ESAdministrationManager must be injected through its setter before any request.
 */
package com.pb.spectrum.component.index.es;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/searchindex")
@Manager
public class ESAdministrationManagerService {

    private ESAdministrationManager esAdministrationManager;
    public void setEsAdministrationManager(ESAdministrationManager esAdministrationManager) {
        this.esAdministrationManager = esAdministrationManager;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/snapshot/repository")
    public Response setSnapshotRespository(Map<String, Object> options){
       // A missing repositoryPath reaches the manager as null.
       String repositoryPath = (String) options.get("repositoryPath");
       // Only a JSON boolean true enables overwrite; a missing value or the string "true" counts
       // as false.
       boolean overwrite = Boolean.TRUE.equals(options.get("overwrite"));
        try {
            esAdministrationManager.createSnapshotsRepository(repositoryPath,overwrite);
            return Response.ok().build();
        } catch (IndexConfigurationException e){

            // Messages are matched by substring: "doesn't match" comes from a path outside the
            // cluster's allowed repository paths and becomes 501 with a fixed body, and "does not
            // exist" comes from a directory that could not be created and becomes 404. Anything
            // else, such as an existing repository without overwrite, is a 500.
            if(e.getMessage().contains("doesn't match"))
                return Response.status(Response.Status.NOT_IMPLEMENTED).entity("doesn't match").build();
            if(e.getMessage().contains("does not exist"))
                return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
            return Response.serverError().entity(e.getMessage()).build();
        } catch (ProductSecurityAccessDeniedException e){
            // Access denial is caught separately so it is reported as 401 rather than a server
            // error.
            return Response.status(Response.Status.UNAUTHORIZED).
                    entity("Unauthorised. CREATE permission needed to set the snapshot repository.").
                    build();
        }
    }


    @POST
    @Path("/{indexName}/snapshot/{snapshotName}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createSnapshot(@PathParam("indexName") String indexName, @PathParam("snapshotName") String snapshotName) {
        try {
            esAdministrationManager.createSnapshot(indexName, snapshotName);
            return Response.ok().build();
        } catch (IndexConfigurationException | IndexMetadataException e) {
            return Response.serverError().entity(e.getMessage()).build();
        } catch (ProductSecurityAccessDeniedException e){
            return Response.status(Response.Status.UNAUTHORIZED).
                    entity("Unauthorised. CREATE permission needed to create indexes.").
                    build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{indexName}/snapshot/{snapshotName}/restore")
    public Response restoreSnapshot(@PathParam("indexName") String indexName, @PathParam("snapshotName") String snapshotName){

        try {
            esAdministrationManager.restoreSnapshot(indexName, snapshotName);
            return Response.ok().build();
        } catch (IndexConfigurationException | IndexMetadataException e) {
            return Response.serverError().entity(e.getMessage()).build();
        } catch (ProductSecurityAccessDeniedException e){
            return Response.status(Response.Status.UNAUTHORIZED).
                    entity("Unauthorised. CREATE and DELETE permissions needed to restore indexes.").
                    build();
        }
    }

    @DELETE
    @Path("/{indexName}/snapshot/{snapshotName}")
    public Response deleteSnapshot(@PathParam("indexName") String indexName, @PathParam("snapshotName") String snapshotName){

        try {
            esAdministrationManager.deleteSnapshot(indexName, snapshotName);
            return Response.ok().build();
        } catch (IndexConfigurationException | IndexMetadataException e) {
            return Response.serverError().entity(e.getMessage()).build();
        } catch (ProductSecurityAccessDeniedException e){
            return Response.status(Response.Status.UNAUTHORIZED).
                    entity("Unauthorised. DELETE permissions needed to delete snapshots.").
                    build();
        }
    }

    @GET
    @Path("/snapshot/")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map> getSnapshots() {
        try {
            return esAdministrationManager.getSnapshotsStatus();
        } catch (IndexConfigurationException e) {
            // A WebApplicationException built without a status results in a 500 response.
            throw new WebApplicationException(e.getMessage(), e);
        }
    }

    @GET
    @Path("/snapshot/restore/")
    @Produces(MediaType.APPLICATION_JSON)
    public Map getRestoreStatus(){
        try {
            return esAdministrationManager.getRestoreStatus();
        } catch (IndexConfigurationException e) {
            throw new WebApplicationException(e.getMessage(), e);
        }
    }
}
