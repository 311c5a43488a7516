package renretia.service;

/**
 * Marks a service that the application makes through its injector.
 */
public interface RenreTiaService {
}
