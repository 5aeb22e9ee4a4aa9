/*
 * Exposes index metadata management as a JSON REST resource under /searchindex/metadata: list,
 * create, update, delete, list names and fetch one. Each endpoint delegates to the injected
 * IndexMetadataManager. Checked exceptions are rethrown as WebApplicationException, which the
 * JAX-RS runtime turns into an HTTP error response.
 */
package com.pb.spectrum.component.index.configuration.impl;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.component.index.IndexerCreateException;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Manager
@Path("/searchindex/metadata")
public class IndexMetadataConfigurationManagerJAXRSService {
	
	private IndexMetadataManager metadataManager;
	
	public void setMetadataManager(IndexMetadataManager metadataManager) {
		this.metadataManager = metadataManager;
	}
	
	@GET
	@Path("/list")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<IndexMetadata> listIndexMetadata(){
		try {
			return metadataManager.listIndexMetadata();
		} catch (IndexMetadataException e) {
			// This constructor takes no status, so JAX-RS reports the failure as 500 Internal
			// Server Error.
			throw new WebApplicationException(e.getMessage(),e);
		}
	}
	
	@POST
	@Path("/")
	@Consumes(MediaType.APPLICATION_JSON)
	public IndexMetadata createIndexMetadata(IndexMetadata indexMetadata){
		try {
			// The search index is created before its metadata record. If that creation throws, no
			// metadata is stored.
			metadataManager.createEsIndex(indexMetadata);
			return metadataManager.createIndexMetadata(indexMetadata);
		} catch (IndexMetadataException e) {
			// Uses the exception's own error code as the HTTP status when it has one, and falls
			// back to 500 otherwise.
			throw new WebApplicationException(e.getMessage(),e, e.getErrorCode() != null?e.getErrorCode() : Status.INTERNAL_SERVER_ERROR);
		} catch (IndexerCreateException e) {
			throw new WebApplicationException(e.getMessage(),e, e.getErrorCode() != null?e.getErrorCode() : Status.INTERNAL_SERVER_ERROR);
		}
	}
	
	@PUT
	@Path("/{indexName}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateIndexMetadata(@PathParam("indexName")String indexName , IndexMetadata indexMetadata){
		try {
			metadataManager.updateIndexMetadata(indexMetadata);
			return Response.ok().build();
		} catch (IndexMetadataException e) {
			throw new WebApplicationException(e.getMessage(),e);
		}
	}
	
	@DELETE
	@Path("/{indexName}")
	public Response deleteIndexAndMetadata(@PathParam("indexName")String name){
		try {
			// The manager's int result is returned as a JSON body of the form {"responseCode" :
			// n}.
			int responseCode = metadataManager.deleteIndexAndMetadata(name);
			return Response.ok("{\"responseCode\" : "+responseCode+"}", MediaType.APPLICATION_JSON).build();
		} catch (IndexerException|IndexMetadataException e) {
			throw new WebApplicationException(e.getMessage(),e);
		} 
	}
	
	@GET
	@Path("/list/names")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<String> listIndexNames(){
		try {
			return metadataManager.listIndexNames();
		} catch (IndexMetadataException e) {
			throw new WebApplicationException(e.getMessage(),e);
		}
	}
	
	@GET
	@Path("/{indexName}")
	@Produces(MediaType.APPLICATION_JSON)
	public IndexMetadata getIndexMetadata(@PathParam("indexName")String indexName) {
		try {
			return metadataManager.getIndexMetadata(indexName);
		} catch (IndexMetadataException e) {
			throw new WebApplicationException(e.getMessage(),e);
		}
	}

}
