/*
 * Builds one XML request body as an in-memory DOM document. The constructor creates an empty
 * document, one append method adds a single top-level element (account, user, trip, car, fuelling,
 * driver or notification) filled with child text elements, and toXmlString serializes the result.
 * All append methods share the document field and write through addTextElement and
 * appendChildElement. A DOM document may hold only one root element, so each instance is meant for
 * one append call followed by toXmlString; a second top-level append throws a DOMException.
 */
package com.milerel.logbook.service.xml;

import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.service.notification.Notification2;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlBuilder {
	
	/**
	 * The single DOM tree that every append method writes into; it is null if createDocument
	 * failed, and then any append call throws NullPointerException.
	 */
	private final Document document; 


	public XmlBuilder() 
	{
		
		// The document is created once per builder, so each request body needs a new XmlBuilder.
		document = createDocument();
		
	}
	
	/**
	 * Writes the sign-up body. The email is repeated under name, account_name and email, and the
	 * password under both password fields, so the confirmation always matches. time_zone is the
	 * device's default zone ID, such as Europe/Berlin, read at call time. nullToEmpty turns a null
	 * argument into an empty element rather than passing null to createTextNode.
	 */
	public void appendAccount(String email, String password) {
		
		Element newAccountElement = document.createElement("account");
		document.appendChild(newAccountElement);
		addTextElement(newAccountElement, "name", AppUtils.nullToEmpty(email));
		addTextElement(newAccountElement, "account_name", AppUtils.nullToEmpty(email));
		addTextElement(newAccountElement, "email", AppUtils.nullToEmpty(email));
		addTextElement(newAccountElement, "password", AppUtils.nullToEmpty(password));
		addTextElement(newAccountElement, "password_confirmation", AppUtils.nullToEmpty(password));
		addTextElement(newAccountElement, "time_zone", AppUtils.nullToEmpty(TimeZone.getDefault().getID()));
	}
	
	/**
	 * Writes the login body with the username under email; unlike appendAccount, the arguments are
	 * not passed through nullToEmpty.
	 */
	public void appendUser(String username, String password) {
		
		Element newAccountElement = document.createElement("user");
		document.appendChild(newAccountElement);

		addTextElement(newAccountElement, "email", username);
		addTextElement(newAccountElement, "password", password);
	}
	
	/**
	 * Writes the short trip record with every field always present, even when empty or zero.
	 * String getters are wrapped in nullToEmpty and numbers are converted with String.valueOf, so
	 * a zero score still appears as 0. By contrast, appendTripDetails leaves unset values out.
	 */
	public void appendTrip(TripSummary tripData) {
		
		Element newTripElement = document.createElement("trip");
		document.appendChild(newTripElement);
		
		addTextElement(newTripElement, "trip_id", AppUtils.nullToEmpty(tripData.getName()));
		addTextElement(newTripElement, "car_id", String.valueOf(tripData.getCarId()));
		addTextElement(newTripElement, "driver_id", String.valueOf(tripData.getDriverId()));
		addTextElement(newTripElement, "looper_score", String.valueOf(tripData.getLooperScore()));
		addTextElement(newTripElement, "purpose", String.valueOf(tripData.getPurpose()));
		addTextElement(newTripElement, "info", AppUtils.nullToEmpty(tripData.getInfo()));
		addTextElement(newTripElement, "cost_center_id", AppUtils.nullToEmpty(tripData.getCostCenterId()));
		addTextElement(newTripElement, "allowance", AppUtils.nullToEmpty(tripData.getAllowanceLabel()));
		// unixtime and start_time both carry the start time (getStartTime()); the receiver gets the same value
		// under both names.
		addTextElement(newTripElement, "unixtime", AppUtils.nullToEmpty(tripData.getStartTime()));
		addTextElement(newTripElement, "start_time", AppUtils.nullToEmpty(tripData.getStartTime()));
	}

	/**
	 * Writes the full trip record after looking up the car's engine type among the cars that
	 * CarSyncManager returns. Each optional field is emitted only when it is set: strings when
	 * non-empty, numbers when greater than zero. Decimal values are formatted with Locale.US, so
	 * the separator is always a point.
	 */
	public void appendTripDetails(TripSummary tripData) {
        
        CarSyncManager carSyncManager = new CarSyncManager();
        // Stays -1 when no car's ID matches the trip's car ID, and the switch below maps that to
        // fuel type 0.
        int engineType = -1;
		List<CarData> carsList = carSyncManager.getCars();
		for(CarData car : carsList){
			if(car.getId() == tripData.getCarId()){
				engineType = car.getEngineType();
				break;
			}
		}
		carsList.clear();
		// Engine types are grouped into two fuel families for the CO2 factors below
        int fuelType = 0;
        switch (engineType) {
            case 1:
            case 4:
                fuelType = 1;
                break;
            case 2:
            case 3:
            case 5:
                fuelType = 2;
                break;
            // Unknown codes, including the -1 no-match value, get a factor of 0 below. co2_avg is
            // then 0 and co2_total is 0.00; neither is left out.
            default:
                fuelType = 0;
                break;
        }

        Element newTripElement = document.createElement("trip");
		document.appendChild(newTripElement);
		
		// A cost center is sent only if it parses to a positive integer, so 0 or an empty ID is
		// left out.
		if (AppUtils.parseInt(tripData.getCostCenterId()) > 0)
		{
			addTextElement(newTripElement, "cost_center_id", tripData.getCostCenterId());
		}
		if (!AppUtils.isNullOrEmpty(tripData.getInfo()))
		{
			addTextElement(newTripElement, "info", AppUtils.nullToEmpty(tripData.getInfo()));
		}
		addTextElement(newTripElement, "purpose", String.valueOf(tripData.getPurpose()));
		if (!AppUtils.isNullOrEmpty(tripData.getAllowanceLabel()))
		{
			addTextElement(newTripElement, "allowance", AppUtils.nullToEmpty(tripData.getAllowanceLabel()));
		}
		// Unlike appendTrip, which always sends looper_score, this sends it only when it is
		// positive.
		if (tripData.getLooperScore() > 0)
		{
			addTextElement(newTripElement, "looper_score", String.valueOf(tripData.getLooperScore()));
		}
		if (tripData.getFuelConsumption() > 0)
		{
			// Locale.US keeps a decimal point whatever the device locale, so 5.47 is sent as 5.5,
			// not 5,5.
			addTextElement(newTripElement, "fuel_consumption", String.format(Locale.US, "%.1f", tripData.getFuelConsumption()));
		}
		if (tripData.getTotalConsumption() > 0)
		{
			addTextElement(newTripElement, "total_consumption", String.format(Locale.US, "%.1f", tripData.getTotalConsumption()));
		}
		if (tripData.getFuelConsumption() > 0)
		{
			float co2Emission = 0;
            switch (fuelType) {
                case 1:
                    co2Emission = (float) (26.5);
                    break;
                case 2:
                    co2Emission = (float) (23.2);
                    break;
            }
			// Consumption is multiplied by 26.5 or 23.2 and rounded to a whole number. For
			// example, 6.0 with fuel type 1 gives 159, and with type 2 gives 139.2, which is sent
			// as 139.
			String value = String.valueOf(Math.round(tripData.getFuelConsumption() * co2Emission));
			
			addTextElement(newTripElement, "co2_avg", value);
		}
		if (tripData.getTotalConsumption() > 0)
		{			
			float co2Emission = 0;
            switch (fuelType) {
                case 1:
                    co2Emission = (float) (2650);
                    break;
                case 2:
                    co2Emission = (float) (2320);
                    break;
            }
			// Uses the same two factors as co2_avg scaled by 100, then divides by 1000 and keeps
			// two decimals. For example, a total of 2.5 with fuel type 2 gives 2.5 × 2320 = 5800,
			// and 5800 / 1000 is sent as 5.80.
			String value = String.format(Locale.US, "%.2f", tripData.getTotalConsumption() * co2Emission / 1000);
			
			addTextElement(newTripElement, "co2_total", value);
		}
		if (!AppUtils.isNullOrEmpty(tripData.getStartTime()))
		{
			addTextElement(newTripElement, "start_time", tripData.getStartTime());
		}
		if (!AppUtils.isNullOrEmpty(tripData.getStopTime()))
		{
			addTextElement(newTripElement, "stop_time", tripData.getStopTime());
		}		
		if (tripData.getAvgSpeed() > 0)
		{
			addTextElement(newTripElement, "avg_speed", String.format(Locale.US, "%.1f", tripData.getAvgSpeed()));
		}
		if (tripData.getTopSpeed() > 0)
		{
			addTextElement(newTripElement, "top_speed", String.valueOf(tripData.getTopSpeed()));
		}
		if (tripData.getTripDistance() > 0)
		{
			addTextElement(newTripElement, "trip_distance", String.valueOf(tripData.getTripDistance()));
		}
		// Both coordinates must be non-zero, so a point whose latitude or longitude is exactly 0.0
		// is left out together with its partner value; six decimals are kept.
		if (tripData.getStartPoint().getLongitude() != 0.0 && tripData.getStartPoint().getLatitude() != 0.0)
		{
			addTextElement(newTripElement, "start_lat", String.format(Locale.US, "%.6f", tripData.getStartPoint().getLatitude()));
			addTextElement(newTripElement, "start_lon", String.format(Locale.US, "%.6f", tripData.getStartPoint().getLongitude()));
		}
		if (tripData.getEndPoint().getLongitude() != 0.0 && tripData.getEndPoint().getLatitude() != 0.0)
		{
			addTextElement(newTripElement, "end_lat", String.format(Locale.US, "%.6f", tripData.getEndPoint().getLatitude()));
			addTextElement(newTripElement, "end_lon", String.format(Locale.US, "%.6f", tripData.getEndPoint().getLongitude()));
		}
		if (tripData.getEngineBrakingCount() > 0)
		{
			addTextElement(newTripElement, "engine_braking_count", String.valueOf(tripData.getEngineBrakingCount()));
		}
		if (tripData.getEngineBrakingTime() > 0)
		{
			addTextElement(newTripElement, "engine_braking_time", String.valueOf(tripData.getEngineBrakingTime()));
		}
		if (tripData.getStopsCount() > 0)
		{
			addTextElement(newTripElement, "stops_count", String.valueOf(tripData.getStopsCount()));
		}				
		if (tripData.getIdlingTime() > 0)
		{
			addTextElement(newTripElement, "idling_time", String.valueOf(tripData.getIdlingTime()));
		}
		if (tripData.getHeavyAccelerationCount() > 0)
		{
			addTextElement(newTripElement, "heavy_acceleration_count", String.valueOf(tripData.getHeavyAccelerationCount()));
		}
		if (tripData.getHeavyBrakingCount() > 0)
		{
			addTextElement(newTripElement, "heavy_braking_count", String.valueOf(tripData.getHeavyBrakingCount()));
		}
		if (tripData.getAverageRpm() > 0)
		{
			addTextElement(newTripElement, "average_rpm", String.valueOf(tripData.getAverageRpm()));
		}
	}

    /**
     * Writes a car record in which every field is optional and is left out when empty or not
     * positive, so the element holds only the values that are set. The trim is sent as nick_name
     * and the reader parameter as gear_mask.
     */
    public void appendCar(CarData carData) {
	
		Element newCarElement = document.createElement("car");
		document.appendChild(newCarElement);
		
		if (!AppUtils.isNullOrEmpty(carData.getMake()))
		{
			addTextElement(newCarElement, "make", carData.getMake());
		}
		if (!AppUtils.isNullOrEmpty(carData.getModel()))
		{
			addTextElement(newCarElement, "model", carData.getModel());
		}
		if (!AppUtils.isNullOrEmpty(carData.getTrim()))
		{
			addTextElement(newCarElement, "nick_name", carData.getTrim());
		}
		if (!AppUtils.isNullOrEmpty(carData.getPlateNumber()))
		{
			addTextElement(newCarElement, "plate", carData.getPlateNumber());
		}
		if (carData.getMileage() > 0)
		{
			addTextElement(newCarElement, "mileage", String.valueOf(carData.getMileage()));
		}
		if (carData.getModelYear() > 0)
		{
			addTextElement(newCarElement, "construction_year", String.valueOf(carData.getModelYear()));
		}
		// The engine type goes out unchanged as the numeric fuel_type code; a code of 0 or below
		// is left out.
		if (carData.getEngineType() > 0)
		{
			addTextElement(newCarElement, "fuel_type", String.valueOf(carData.getEngineType()));
		}
		if (!AppUtils.isNullOrEmpty(carData.getEmissionClass()))
		{
			addTextElement(newCarElement, "emission_class", carData.getEmissionClass());
		}
		if (!AppUtils.isNullOrEmpty(carData.getCo2Emissions()))
		{
			addTextElement(newCarElement, "co2_emissions", carData.getCo2Emissions());
		}
		if (!AppUtils.isNullOrEmpty(carData.getServiceDate()))
		{
			addTextElement(newCarElement, "prev_service_date", carData.getServiceDate());
		}
		if (carData.getServiceMiles() > 0)
		{
			addTextElement(newCarElement, "prev_service_mileage", String.valueOf(carData.getServiceMiles()));
		}
		if (carData.getServiceInterval() > 0)
		{
			addTextElement(newCarElement, "service_interval_mileage", String.valueOf(carData.getServiceInterval()));
		}
		if (!AppUtils.isNullOrEmpty(carData.getVin()))
		{
			addTextElement(newCarElement, "vin", carData.getVin());
		}
		if (!AppUtils.isNullOrEmpty(carData.getPidMask()))
		{
			addTextElement(newCarElement, "pidmask", carData.getPidMask());
		}
		if (carData.getMaxGear() > 0)
		{
			addTextElement(newCarElement, "biggest_gear", String.valueOf(carData.getMaxGear()));
		}
		if (carData.getEngineSize() > 0)
		{
			addTextElement(newCarElement, "engine_size", String.valueOf(carData.getEngineSize()));
		}
		if (carData.getFuelCorrection() > 0)
		{
			addTextElement(newCarElement, "fuel_rate_correction", String.valueOf(carData.getFuelCorrection()));
		}
		if (carData.getGear1Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_1_ratio", String.valueOf(carData.getGear1Ratio()));
		}
		if (carData.getGear2Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_2_ratio", String.valueOf(carData.getGear2Ratio()));
		}
		if (carData.getGear3Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_3_ratio", String.valueOf(carData.getGear3Ratio()));
		}
		if (carData.getGear4Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_4_ratio", String.valueOf(carData.getGear4Ratio()));
		}
		if (carData.getGear5Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_5_ratio", String.valueOf(carData.getGear5Ratio()));
		}
		if (carData.getGear6Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_6_ratio", String.valueOf(carData.getGear6Ratio()));
		}
		if (carData.getGear7Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_7_ratio", String.valueOf(carData.getGear7Ratio()));
		}
		if (carData.getGear8Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_8_ratio", String.valueOf(carData.getGear8Ratio()));
		}
		
		String readerParams = carData.getReaderParam();
		if(!AppUtils.isNullOrEmpty(readerParams))
		{
			addTextElement(newCarElement, "gear_mask", readerParams);
		}
	}
	
	/**
	 * Writes a car record in which several fields are always present, unlike appendCar: nick_name,
	 * plate, construction_year, emission_class, co2_emissions, prev_service_date and both service
	 * mileages. An empty string or 0 therefore reaches the receiver, and these strings are not
	 * wrapped in nullToEmpty. It also adds start_stop from isReady().
	 */
	public void appendCarDetails(CarData carData) {
	
		Element newCarElement = document.createElement("car");
		document.appendChild(newCarElement);
		
		if (!AppUtils.isNullOrEmpty(carData.getMake()))
		{
			addTextElement(newCarElement, "make", carData.getMake());
		}
		if (!AppUtils.isNullOrEmpty(carData.getModel()))
		{
			addTextElement(newCarElement, "model", carData.getModel());
		}		
		addTextElement(newCarElement, "nick_name", carData.getTrim());
		addTextElement(newCarElement, "plate", carData.getPlateNumber());
		
		if (carData.getMileage() > 0)
		{
			addTextElement(newCarElement, "mileage", String.valueOf(carData.getMileage()));
		}
		
		// Always sent, so a car with no model year set goes out as 0.
		addTextElement(newCarElement, "construction_year", String.valueOf(carData.getModelYear()));
		if (carData.getEngineType() > 0)
		{
			addTextElement(newCarElement, "fuel_type", String.valueOf(carData.getEngineType()));
		}
		addTextElement(newCarElement, "emission_class", carData.getEmissionClass());
		addTextElement(newCarElement, "co2_emissions", carData.getCo2Emissions());
		addTextElement(newCarElement, "prev_service_date", carData.getServiceDate());
		addTextElement(newCarElement, "prev_service_mileage", String.valueOf(carData.getServiceMiles()));
		addTextElement(newCarElement, "service_interval_mileage", String.valueOf(carData.getServiceInterval()));
		
		// Written as the literal text true or false.
		addTextElement(newCarElement, "start_stop", carData.isReady() ? "true" : "false");
		if (!AppUtils.isNullOrEmpty(carData.getVin()))
		{
			addTextElement(newCarElement, "vin", carData.getVin());
		}
		
		if (!AppUtils.isNullOrEmpty(carData.getPidMask()))
		{
			addTextElement(newCarElement, "pidmask", carData.getPidMask());
		}

		if (carData.getMaxGear() > 0)
		{
			addTextElement(newCarElement, "biggest_gear", String.valueOf(carData.getMaxGear()));
		}
		if( carData.getEngineSize() > 0)
		{
			// Concatenating with an empty string gives the same text as the String.valueOf calls
			// in appendCar.
			addTextElement(newCarElement, "engine_size", "" + carData.getEngineSize());
		}
		if( carData.getFuelCorrection() > 0)
		{
			addTextElement(newCarElement, "fuel_rate_correction", "" + carData.getFuelCorrection());
		}
		if( carData.getGear1Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_1_ratio", "" + carData.getGear1Ratio());
		}
		if( carData.getGear2Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_2_ratio", "" + carData.getGear2Ratio());
		}
		if( carData.getGear3Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_3_ratio", "" + carData.getGear3Ratio());
		}
		if( carData.getGear4Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_4_ratio", "" + carData.getGear4Ratio());
		}
		if( carData.getGear5Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_5_ratio", "" + carData.getGear5Ratio());
		}
		if( carData.getGear6Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_6_ratio", "" + carData.getGear6Ratio());
		}
		if( carData.getGear7Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_7_ratio", "" + carData.getGear7Ratio());
		}
		if( carData.getGear8Ratio() > 0)
		{
			addTextElement(newCarElement, "gear_8_ratio", "" + carData.getGear8Ratio());
		}
		
		String readerParams = carData.getReaderParam();
		if( !AppUtils.isNullOrEmpty(readerParams))
		{
			addTextElement(newCarElement, "gear_mask", readerParams);
		}
	}
	
	/**
	 * Writes one refuelling entry in which all eight fields are always present. The car and driver
	 * IDs go through nullToEmpty, while the fuel type, sent as pa_type, does not. full_tank is the
	 * literal true or false. sum and volume use String.valueOf, which does not depend on the
	 * locale.
	 */
	public void appendFuelling(FuellingData fuellingData) {
	
		Element newFuellingElement = document.createElement("fuelling");
		document.appendChild(newFuellingElement);
		
		addTextElement(newFuellingElement, "car_id", AppUtils.nullToEmpty(fuellingData.getCarId()));
		addTextElement(newFuellingElement, "driver_id", AppUtils.nullToEmpty(fuellingData.getDriverId()));
		addTextElement(newFuellingElement, "full_tank", fuellingData.isFullTank() ? "true" : "false");
		addTextElement(newFuellingElement, "mileage", String.valueOf(fuellingData.getMileage()));
		addTextElement(newFuellingElement, "pa_type", fuellingData.getFuelType());
		addTextElement(newFuellingElement, "sum", String.valueOf(fuellingData.getTotalCost()));
		addTextElement(newFuellingElement, "unix_time", AppUtils.nullToEmpty(fuellingData.getDate()));
		addTextElement(newFuellingElement, "volume", String.valueOf(fuellingData.getTotalLitres()));
	}
	
	/**
	 * Writes the driver profile with all five fields always present and no null handling, so each
	 * getter's value goes straight to createTextNode.
	 */
	public void appendDriver(DriverData driverData) {
	
		Element newDriverElement = document.createElement("driver");
		document.appendChild(newDriverElement);
		addTextElement(newDriverElement, "name", driverData.getName());
		addTextElement(newDriverElement, "date_of_birth", driverData.getDateOfBirth());
		addTextElement(newDriverElement, "driving_license", driverData.getDrivingLicense());
		addTextElement(newDriverElement, "phone_number", driverData.getPhoneNumber());
		addTextElement(newDriverElement, "address", driverData.getAddress());
	}
	
	/**
	 * Puts every event under one notification_events root, with one notification_event child per
	 * item; an empty list gives an empty root. unix_time is the current time from
	 * AppUtils.nowSecondsText, taken as each event is written rather than stored on the event, so
	 * all events in one call carry nearly the same value.
	 */
	public void appendNotificationEvents(List<Notification2> alertEvents) {
		
		Element notificationEventsElement = document.createElement("notification_events");
		document.appendChild(notificationEventsElement);
	
		for (Notification2 item : alertEvents){
	
			// appendChildElement returns the node that was appended, which is the new Element, so
			// the cast always succeeds.
			Element notificationEventElement = (Element) appendChildElement(notificationEventsElement, "notification_event");
		
			addTextElement(notificationEventElement, "unix_time", AppUtils.nowSecondsText());
			addTextElement(notificationEventElement, "id", String.valueOf(item.getId()));
			// event_type carries the value of getFlags(), and the coordinates go into a nested
			// location element with six decimals.
			addTextElement(notificationEventElement, "event_type", String.valueOf(item.getFlags()));
		
			Element locationElement = (Element) appendChildElement(notificationEventElement, "location");
			addTextElement(locationElement, "lat", String.format(Locale.US, "%.6f", item.getEventLatitude()));
			addTextElement(locationElement, "lon", String.format(Locale.US, "%.6f", item.getEventLongitude()));
		}
	}
	
	/**
	 * Writes a single notification as the root element. Some element names come from getters with
	 * different names: priority from getRepeats(), subtype from getSequence() and radius from
	 * getPriority(). The receiver reads these names, so keep the mapping when changing either
	 * side. The validity times are sent only when they are non-empty.
	 */
	public void appendPrivateNotification(Notification2 alertEvent) {
		
		Element notificationEventsElement = document.createElement("private_notification");
        document.appendChild(notificationEventsElement);

        addTextElement(notificationEventsElement, "title", alertEvent.getTitle());
        addTextElement(notificationEventsElement, "description", alertEvent.getBody());
        addTextElement(notificationEventsElement, "priority", String.valueOf(alertEvent.getRepeats()));
        addTextElement(notificationEventsElement, "subtype", String.valueOf(alertEvent.getSequence()));
        addTextElement(notificationEventsElement, "lat", String.format(Locale.US, "%.6f", alertEvent.getLatitude()));
        addTextElement(notificationEventsElement, "lon", String.format(Locale.US, "%.6f", alertEvent.getLongitude()));
        addTextElement(notificationEventsElement, "radius", String.valueOf(alertEvent.getPriority()));
        if (!AppUtils.isNullOrEmpty(alertEvent.getStartTime()))
        {
        	addTextElement(notificationEventsElement, "valid_from_uxtime", alertEvent.getStartTime());
        }
        if (!AppUtils.isNullOrEmpty(alertEvent.getEndTime()))
        {
        	addTextElement(notificationEventsElement, "valid_to_uxtime", alertEvent.getEndTime());
        }
	}

	/**
	 * Serializes the whole document to a string with a default identity Transformer, which also
	 * writes the XML declaration. On any failure the exception is logged and whatever was already
	 * written is returned, possibly an empty string. A failure therefore shows up only in the log
	 * and as a short or empty result.
	 */
	public String toXmlString() {
		
		StringWriter writer = new StringWriter();

		try{
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			final StreamResult streamResult = new StreamResult(writer);
						
			transformer.transform(new DOMSource(document), streamResult);
			
		}catch (Exception e) {
			Logger.logWarning("Exception: " + e.getMessage());
		}
		
		return writer.toString();
	}

	/**
	 * Creates an element name holding the value as text under the given parent; for example, plate
	 * with AB 123 serializes as the element plate containing AB 123. Both nodes come from the
	 * shared document, because DOM only allows nodes to be inserted into the document that created
	 * them. Characters such as & or < are escaped when the document is serialized.
	 */
	private void addTextElement(Element element, String name, String value) {

		Element newElement = document.createElement(name);
		
		element.appendChild(newElement);

		newElement.appendChild( document.createTextNode(value) );
	}
	
	/**
	 * Appends an empty element and returns it so callers can nest children under it, as
	 * appendNotificationEvents does for each event and its location.
	 */
	private Node appendChildElement(Element mainElement, String name) {
		
		final Node element = mainElement.appendChild(document.createElement(name));
		
		return element;
	}

	/**
	 * Builds an empty document with the default DocumentBuilderFactory. If the builder cannot be
	 * created, the exception is logged and null is returned, which leaves the builder without a
	 * document.
	 */
	private Document createDocument() {
		
        final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
        
        try
        {
	        return dbfac.newDocumentBuilder().newDocument();
	        
        }catch (Exception e) {
			Logger.logWarning("Exception: " + e.getMessage());
		}
        
        return null;
	}

	

	
}
