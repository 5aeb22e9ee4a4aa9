/*
 * Exposes index administration over REST under /searchindex: listing indexes, reporting an index's
 * fields, deleting an index together with its metadata, and starting, listing and cancelling
 * exports. Each endpoint hands its work to one of three collaborators that are set through the
 * setters, so all three setters must run before requests arrive or the calls hit null fields.
 * Checked exceptions from the collaborators are rethrown as unchecked web exceptions. Only the
 * delete endpoint maps a case to a specific HTTP status. Integer results go back as small JSON
 * strings built by hand, while collections are returned for the JAX-RS provider to serialize.
 */
package com.pb.spectrum.component.index.configuration;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.export.IndexExportProvider;
import com.pb.spectrum.component.index.export.IndexExportSummary;

import java.util.Collection;
import java.util.HashMap;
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
import javax.ws.rs.core.Response.Status;
import javax.xml.ws.WebServiceException;

@Path("/searchindex")
@Manager
public class  IndexConfigurationJAXRSService
{
    private IndexMetadataManager indexMetadataManager;
    private IndexConfigurationManager indexConfigurationManager;
    private IndexExportProvider indexExportProvider;

    public void setIndexMetadataManager(IndexMetadataManager indexMetadataManager) {
        this.indexMetadataManager = indexMetadataManager;
    }

    public void setIndexConfigurationManager(IndexConfigurationManager indexConfigurationManager) {
        this.indexConfigurationManager = indexConfigurationManager;
    }

    public void setIndexExportProvider(IndexExportProvider indexExportProvider) {
        this.indexExportProvider = indexExportProvider;
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<IndexMetaDataSummary> listIndex()
    {
        try 
        {
            return indexConfigurationManager.listIndex();
        } 
        catch (IndexMetadataException e)
        {
            throw new WebServiceException(e);
        }
    }
    @GET
    @Path("/{searchindex}/fields")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, List<IndexField>> getIndexFieldDetails(@PathParam("searchindex") String indexName)
    {
        // Holds exactly two keys, "repositoryFields" and "elasticFields"; if either lookup fails,
        // the partly filled map is dropped and the caller only sees the error.
        HashMap<String, List<IndexField>> fieldsMapRepoAndElastic = new HashMap<String, List<IndexField>>();
        try
        {
            fieldsMapRepoAndElastic.put("repositoryFields" , indexConfigurationManager.getRepositoryIndexFields(indexName));
            fieldsMapRepoAndElastic.put("elasticFields" , indexConfigurationManager.getElasticIndexFields(indexName));
            return fieldsMapRepoAndElastic;
        }
        catch (IndexMetadataException e)
        {
           throw new WebServiceException(e);
        }
    }
    @DELETE
    @Path("/{searchindex}")
    public Response deleteIndex(@PathParam("searchindex") String indexName)
    {
        try
        {
            int responseCode = indexMetadataManager.deleteIndexAndMetadata(indexName);
            // The JSON body is built by concatenation, so a code of 3 yields {"responseCode" : 3}.
            return Response.ok("{\"responseCode\" : "+responseCode+"}", MediaType.APPLICATION_JSON).build();
        }
        catch (IndexMetadataException | IndexerException e)
        {
            // Keeps the cause's message as the web exception's message and attaches the cause
            // itself.
            throw new WebApplicationException(e.getMessage(),e);
        }
        catch (ProductSecurityAccessDeniedException psade)
        {
            // Access denial becomes 401 with a fixed message, and the original exception is not
            // attached.
            throw new WebApplicationException("Delete permission denied",Status.UNAUTHORIZED);
        }
    }

    @POST
    @Path("/export")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportIndex(Map<String, Object> options)
    {
        try
        {
            // All four keys must be present in the request body, because get returns null for a
            // missing key and toString on it throws a NullPointerException that this method does
            // not catch.
            String indexName = options.get("indexName").toString();
            String exportLocation = options.get("exportLocation").toString();
            // Only the first character is used, so a delimiter of "||" becomes '|', and an empty
            // string throws StringIndexOutOfBoundsException.
            Character delimiter = options.get("delimiter").toString().charAt(0);
            Character qualifier = options.get("qualifier").toString().charAt(0);
            
            int exportCode = indexExportProvider.exportIndex(indexName,exportLocation,delimiter,qualifier);
            return Response.ok("{\"exportCode\" : "+exportCode+"}", MediaType.APPLICATION_JSON).build();
        }
        catch (IndexMetadataException e)
        {
            throw new WebApplicationException(e.getMessage(),e);
        }
    }

    @GET
    @Path("/export/progress")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<IndexExportSummary> getExportStatus()
    {
        try
        {
            return indexExportProvider.listExportStatus();
        }
        catch (IndexMetadataException e)
        {
            throw new WebServiceException(e);
        }
    }

    /**
     * Cancellation is exposed as a GET, with the export id taken from the path as an int; the
     * provider's integer result is echoed as cancelCode.
     */
    @GET
    @Path("/export/cancel/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancelExport(@PathParam("id") int id)
    {
        try
        {
            int cancelCode = indexExportProvider.cancelExport(id);
            return Response.ok("{\"cancelCode\" : "+cancelCode+"}",MediaType.APPLICATION_JSON).build();
        }
        catch (IndexMetadataException e)
        {
            throw new WebServiceException(e);
        }
    }
}
